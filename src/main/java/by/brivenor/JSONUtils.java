/*
 * Converts between JSON text and objects with a fresh Jackson ObjectMapper per call. Blank input,
 * null input or any conversion failure gives null rather than an exception, and the failure
 * message is printed to standard output.
 */
package by.brivenor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public abstract class JSONUtils {

    public static ArrayList<String> readStringList(String json) {
        // The class token is the raw ArrayList, so Jackson binds elements as untyped values; only
        // a JSON array of strings yields String elements.
        return readValue(json, new ArrayList<String>().getClass());
    }


    public static <T> T readValue(String json, Class<T> classType) {
        if (StringUtils.isBlank(json)) {
            return null;
        }

        try {
            return new ObjectMapper().readValue(json, classType);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return null;
    }

    /**
     * Serializes any object Jackson can handle, not only lists; a list of "a" and "b" gives
     * ["a","b"].
     */
    public static String writeStringList(Object object) {
        if (null == object) {
            return null;
        }

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return null;

    }


}
