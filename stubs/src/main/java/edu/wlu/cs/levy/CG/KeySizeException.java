/*
 * STAND-IN: part of the small KD-tree replacement, see KDTree and the README.
 */
package edu.wlu.cs.levy.CG;

/**
 * Thrown for a key whose number of coordinates differs from the tree's.
 */
public class KeySizeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public KeySizeException()
    {
        super("Key size mismatch");
    }
}
