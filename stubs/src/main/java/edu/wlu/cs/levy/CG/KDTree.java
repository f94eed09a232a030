/*
 * STAND-IN: a small replacement for the KD-tree library that KDTreeDeterminer uses, which no
 * package registry serves. Written from its caller: only the members it calls. See the README.
 */
package edu.wlu.cs.levy.CG;

import java.util.Arrays;

/**
 * A k-d tree that maps keys of k coordinates to values and finds the value of the key nearest
 * (Euclidean distance) to a given point.
 */
public class KDTree<T>
{
    private static class Node<T>
    {
        final double[] key;
        Node<T> left;
        Node<T> right;
        final T value;

        Node(double[] key, T value)
        {
            this.key = key;
            this.value = value;
        }
    }

    private final int dimensions;
    private Node<T> root;

    public KDTree(int dimensions)
    {
        this.dimensions = dimensions;
    }

    /**
     * @throws KeySizeException      if the key does not have the tree's number of coordinates
     * @throws KeyDuplicateException if the tree holds the key already
     */
    public void insert(double[] key, T value) throws KeySizeException, KeyDuplicateException
    {
        checkSize(key);
        final Node<T> node = new Node<>(key.clone(), value);
        if (root == null) {
            root = node;
            return;
        }
        Node<T> current = root;
        for (int depth = 0; ; depth++) {
            if (Arrays.equals(current.key, key))
                throw new KeyDuplicateException();
            final int axis = depth % dimensions;
            if (key[axis] < current.key[axis]) {
                if (current.left == null) {
                    current.left = node;
                    return;
                }
                current = current.left;
            } else {
                if (current.right == null) {
                    current.right = node;
                    return;
                }
                current = current.right;
            }
        }
    }

    /**
     * @return the value of the key nearest to the given one, null for an empty tree
     * @throws KeySizeException if the key does not have the tree's number of coordinates
     */
    public T nearest(double[] key) throws KeySizeException
    {
        checkSize(key);
        if (root == null)
            return null;
        final Object[] best = {root, distance(root.key, key)};
        nearest(root, key, 0, best);
        @SuppressWarnings("unchecked")
        final Node<T> bestNode = (Node<T>) best[0];
        return bestNode.value;
    }

    private void checkSize(double[] key) throws KeySizeException
    {
        if (key.length != dimensions)
            throw new KeySizeException();
    }

    private static double distance(double[] a, double[] b)
    {
        double sum = 0;
        for (int i = 0; i < a.length; i++)
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        return sum;
    }

    /** best holds the nearest node so far and its squared distance. */
    private void nearest(Node<T> node, double[] key, int depth, Object[] best)
    {
        if (node == null)
            return;
        final double dist = distance(node.key, key);
        if (dist < (Double) best[1]) {
            best[0] = node;
            best[1] = dist;
        }
        final int axis = depth % dimensions;
        final double diff = key[axis] - node.key[axis];
        final Node<T> near = diff < 0 ? node.left : node.right;
        final Node<T> far = diff < 0 ? node.right : node.left;
        nearest(near, key, depth + 1, best);
        // the other side can only hold a nearer key if the splitting plane is nearer
        if (diff * diff < (Double) best[1])
            nearest(far, key, depth + 1, best);
    }
}
