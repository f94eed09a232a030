/*
 * Tests copying classpath resources to disk, from a plain folder and from a jar on the classpath,
 * and reading single resources as streams or strings. copyResources2Disk puts a file resource into
 * the target folder under its own name, and a folder resource with all its subfolders. Its last
 * argument decides whether existing files are replaced. The resourcetest folder holds a.txt,
 * sub/b.txt and c++/c.txt.
 */
package de.dfki.inquisitor.resources;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.TestOutput;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceUtilzTest
{
    @Test
    void copyFileAndFolderFromTheClasspathFolder(@TempDir Path target) throws Exception
    {
        // Resource names work with and without a leading slash, as the folder copy below shows.
        ResourceUtilz.copyResources2Disk("/resourcetest/a.txt", target.resolve("file").toString(), false);
        assertEquals("alpha\n", Files.readString(target.resolve("file/a.txt")));
        Files.writeString(target.resolve("file/a.txt"), "changed");
        // Without overwrite, an existing file keeps its content.
        ResourceUtilz.copyResources2Disk("/resourcetest/a.txt", target.resolve("file").toString(), false);
        assertEquals("changed", Files.readString(target.resolve("file/a.txt")));
        // With overwrite, the resource replaces it again.
        ResourceUtilz.copyResources2Disk("/resourcetest/a.txt", target.resolve("file").toString(), true);
        assertEquals("alpha\n", Files.readString(target.resolve("file/a.txt")));

        final Path folder = target.resolve("folder");
        // A folder copies its files and its subfolders, here sub/b.txt.
        ResourceUtilz.copyResources2Disk("resourcetest", folder.toString(), false);
        assertEquals("alpha\n", Files.readString(folder.resolve("a.txt")));
        assertEquals("beta\n", Files.readString(folder.resolve("sub/b.txt")));

        Files.writeString(folder.resolve("sub/b.txt"), "changed");
        // The same overwrite rule holds for files inside a copied folder.
        ResourceUtilz.copyResources2Disk("resourcetest", folder.toString(), false);
        assertEquals("changed", Files.readString(folder.resolve("sub/b.txt")));
        ResourceUtilz.copyResources2Disk("resourcetest", folder.toString(), true);
        assertEquals("beta\n", Files.readString(folder.resolve("sub/b.txt")));

        // a folder name that would be a regular expression
        ResourceUtilz.copyResources2Disk("resourcetest/c++", target.resolve("regex").toString(), false);
        // The plus signs in c++ must be taken literally for c.txt to be found.
        assertEquals("gamma\n", Files.readString(target.resolve("regex/c.txt")));

        // A resource that does not exist raises.
        assertThrows(Exception.class, () -> ResourceUtilz.copyResources2Disk("no/such/resource", target.toString(), true));
    }

    @Test
    void copyFileAndFolderFromAJar(@TempDir Path target) throws Exception
    {
        // the Jama jar is on the classpath
        final byte[] matrixClass = ResourceUtilz.getResource("/Jama/Matrix.class").readAllBytes();

        // A folder inside a jar is copied as well.
        ResourceUtilz.copyResources2Disk("Jama/util", target.resolve("folder").toString(), false);
        assertTrue(Files.exists(target.resolve("folder/Maths.class")));
        // the sibling folder filefilter is no part of the folder file
        ResourceUtilz.copyResources2Disk("org/apache/commons/io/file", target.resolve("io").toString(), false);
        assertTrue(Files.exists(target.resolve("io/PathUtils.class")));
        assertFalse(Files.exists(target.resolve("io/filter")));

        // A single class file from a jar is copied byte for byte.
        ResourceUtilz.copyResources2Disk("Jama/Matrix.class", target.resolve("file").toString(), false);
        assertArrayEquals(matrixClass, Files.readAllBytes(target.resolve("file/Matrix.class")));

        Files.writeString(target.resolve("file/Matrix.class"), "changed");
        // The overwrite rule holds for files from a jar too.
        ResourceUtilz.copyResources2Disk("Jama/Matrix.class", target.resolve("file").toString(), false);
        assertEquals("changed", Files.readString(target.resolve("file/Matrix.class")));
        ResourceUtilz.copyResources2Disk("Jama/Matrix.class", target.resolve("file").toString(), true);
        assertArrayEquals(matrixClass, Files.readAllBytes(target.resolve("file/Matrix.class")));
    }

    @Test
    void getResourceReadsFilesFromFoldersAndJars() throws Exception
    {
        // getResourceAsString reads the whole resource as text.
        assertEquals("beta\n", ResourceUtilz.getResourceAsString("/resourcetest/sub/b.txt"));
        assertTrue(ResourceUtilz.getResource("Jama/Matrix.class").readAllBytes().length > 1000);
        // a folder has no stream
        assertNull(ResourceUtilz.getResource("resourcetest"));
        // A missing resource raises instead of returning null as a folder does.
        assertThrows(Exception.class, () -> ResourceUtilz.getResource("no/such/resource"));
        assertEquals("Huhuuu\n", TestOutput.stdOut(() -> ResourceUtilz.main(new String[0])));
    }
}
