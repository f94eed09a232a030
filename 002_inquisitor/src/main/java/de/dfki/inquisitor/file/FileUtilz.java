package de.dfki.inquisitor.file;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static file helpers: listing, copying streams to files, appending text, and Gson (de)serialization.
 */
public class FileUtilz
{
    /**
     * Appends the text to the file, which is created (with its parent folders) if it does not exist.
     */
    public static void append2File(String strText, String strFilePath, String strCharset) throws IOException
    {
        final Path path = Paths.get(strFilePath);
        // A bare file name has no parent, so no folder is created and the file lands in the
        // working directory.
        if (path.getParent() != null)
            Files.createDirectories(path.getParent());

        // CREATE with APPEND makes a missing file and otherwise writes after the existing content;
        // an unknown charset name throws before anything is written.
        Files.writeString(path, strText, Charset.forName(strCharset), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public static <T> T file2ObjectGSon(String strFilePath, Class<T> type) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(Paths.get(strFilePath), StandardCharsets.UTF_8))
        {
            return new Gson().fromJson(reader, type);
        }
    }

    /**
     * Every folder and file below the given folder, each folder before its content. The folder itself
     * is not part of the list.
     */
    public static ArrayList<File> getAllDirsAndFiles(File dir) throws IOException
    {
        // The walk holds open directory handles, so it is closed here; its first element is dir
        // itself, which skip(1) drops.
        try (Stream<Path> paths = Files.walk(dir.toPath()))
        {
            return paths.skip(1).map(Path::toFile).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Writes the stream's content to the file, replacing an existing one, and closes the stream.
     */
    public static void inputStream2File(InputStream inputStream, String strFilePath) throws IOException
    {
        // The caller's stream is closed even when the copy fails. Missing parent folders are not
        // created.
        try (InputStream stream = inputStream)
        {
            Files.copy(stream, Paths.get(strFilePath), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void object2FileGSon(Object object, String strFilePath) throws IOException
    {
        // An existing file is truncated and replaced.
        try (Writer writer = Files.newBufferedWriter(Paths.get(strFilePath), StandardCharsets.UTF_8))
        {
            new Gson().toJson(object, writer);
        }
    }
}
