package stubserver;

import com.google.gson.JsonObject;

import java.util.List;

final class ProductStore {
    static byte[] write(List<JsonObject> products) {
        return new byte[0];
    }
}
