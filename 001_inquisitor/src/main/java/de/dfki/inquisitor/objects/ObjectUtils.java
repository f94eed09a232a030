package de.dfki.inquisitor.objects;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

@SuppressWarnings("exports")
public class ObjectUtils
{

    /**
     * Deep clones the given object with JsonIO by serializing it to JSON and reading it back.<br>
     * 
     * @param source the object to clone
     * @return A deep clone of the given source
     */
    public static <K> K cloneDeeplyJsonIO(final K source)
    {
        // JsonIO writes type information into the JSON, and the reader rebuilds the same classes
        // from it. The cast back to K is unchecked.
        final String strJson = JsonWriter.objectToJson(source);
        final K obj = (K) JsonReader.jsonToJava(strJson);
        
        return obj;
    }
}
