/*
 * Gson type adapter for Bundle. create answers only for exactly Bundle and returns null for
 * anything else, so Gson tries its other factories. write walks the bundle's keys and writes each
 * value by its Java type, recursing into nested Bundles; read does the reverse token by token, and
 * putNumber picks int, long or double from the number's text. A round trip can change a number's
 * kind: a long that fits in an int comes back as an int.
 */
package com.dalriren.notifications;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lets Gson read and write android.os.Bundle (LocalNotification's userData) as a JSON object.
 * Strings, booleans and nested objects keep their kind; a whole number becomes an int, or a long
 * when it does not fit, and any other number a double. A null Bundle or value is allowed.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The raw type is compared for identity, so subclasses of Bundle are not handled by this
        // factory.
        if (type.getRawType() != Bundle.class) {
            return null;
        }
        return (TypeAdapter<T>) new BundleAdapter();
    }

    private static class BundleAdapter extends TypeAdapter<Bundle> {
        @Override
        public void write(JsonWriter out, Bundle bundle) throws IOException {
            if (bundle == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            for (String key : bundle.keySet()) {
                out.name(key);
                Object value = bundle.get(key);
                if (value == null) {
                    out.nullValue();
                } else if (value instanceof Bundle) {
                    write(out, (Bundle) value);
                } else if (value instanceof Boolean) {
                    out.value((Boolean) value);
                } else if (value instanceof Number) {
                    out.value((Number) value);
                } else {
                    // Any other value, such as an array or a char, is written as its
                    // String.valueOf text and reads back as a string.
                    out.value(String.valueOf(value));
                }
            }
            out.endObject();
        }

        @Override
        public Bundle read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Bundle bundle = new Bundle();
            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();
                switch (in.peek()) {
                    case NULL:
                        in.nextNull();
                        // A JSON null is kept as a null string under its key, so the key still
                        // exists after reading.
                        bundle.putString(key, null);
                        break;
                    case BEGIN_OBJECT:
                        // A nested object is read recursively into a nested Bundle.
                        bundle.putBundle(key, read(in));
                        break;
                    case BOOLEAN:
                        bundle.putBoolean(key, in.nextBoolean());
                        break;
                    case NUMBER:
                        // The number is taken as text, so its exact digits decide the type.
                        putNumber(bundle, key, in.nextString());
                        break;
                    case STRING:
                        bundle.putString(key, in.nextString());
                        break;
                    default:
                        // Arrays have no Bundle form here and stop the read with a
                        // JsonSyntaxException.
                        throw new JsonSyntaxException("no Bundle value for " + in.peek() + " at " + in.getPath());
                }
            }
            in.endObject();
            return bundle;
        }

        private static void putNumber(Bundle bundle, String key, String number) {
            try {
                // "42" becomes int 42 and "3000000000" long 3000000000, since the int cast changes
                // it; "2.5" and "1e3" fail parseLong and become doubles 2.5 and 1000.0.
                long value = Long.parseLong(number);
                if (value == (int) value) {
                    bundle.putInt(key, (int) value);
                } else {
                    bundle.putLong(key, value);
                }
            } catch (NumberFormatException e) {
                bundle.putDouble(key, Double.parseDouble(number));
            }
        }
    }
}
