/*
 * STAND-IN: part of the small KD-tree replacement, see KDTree and the README.
 */
package edu.wlu.cs.levy.CG;

/**
 * Thrown when a key is inserted that the tree holds already.
 */
public class KeyDuplicateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public KeyDuplicateException()
    {
        super("Key already in tree");
    }
}
