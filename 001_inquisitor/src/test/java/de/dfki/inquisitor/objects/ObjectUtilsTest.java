/*
 * Checks that cloneDeeplyJsonIO copies an object graph of public fields, lists and maps into new
 * objects with equal content, keeping shared references shared.
 */
package de.dfki.inquisitor.objects;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectUtilsTest
{
    /**
     * Holds a name, child nodes and a weight map, so the copy must cross nested lists and maps.
     */
    public static class Node
    {
        public String name;
        public List<Node> children = new ArrayList<>();
        public Map<String, Double> weights = new HashMap<>();
    }

    @Test
    void deepCloneIsEqualAndSeparate()
    {
        final Node root = new Node();
        root.name = "root";
        final Node child = new Node();
        child.name = "child";
        child.weights.put("w", 0.5);
        root.children.add(child);
        // The same child is added twice to make one shared reference in the graph.
        root.children.add(child);

        final Node clone = ObjectUtils.cloneDeeplyJsonIO(root);
        assertNotSame(root, clone);
        assertEquals("root", clone.name);
        assertEquals(2, clone.children.size());
        assertNotSame(child, clone.children.get(0));
        assertEquals("child", clone.children.get(0).name);
        assertEquals(0.5, clone.children.get(0).weights.get("w"));
        // the shared child stays shared in the copy
        assertSame(clone.children.get(0), clone.children.get(1));

        // Changing the copy's map leaves the original's value at 0.5, so the maps are separate
        // objects.
        clone.children.get(0).weights.put("w", 1.0);
        assertEquals(0.5, child.weights.get("w"));
    }
}
