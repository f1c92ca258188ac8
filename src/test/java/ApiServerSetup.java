import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;

import server.MobileApiServer;

/** The app launched with the API stand-in on localhost serving the given data. */
public abstract class ApiServerSetup {

    final AppHost host = new AppHost();
    MobileApiServer server;

    void serve(String data, String storedToken) throws Exception {
        Path file = Files.createTempFile("api-data", ".json");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        server = new MobileApiServer(0, "token", file);
        host.prefs().edit().putString("flutter.api_base_url", server.baseUrl())
                .putLong("flutter.bg_my_id", 1L).commit();
        if (storedToken != null) {
            host.prefs().edit().putString("flutter.jwt_token", storedToken).commit();
        }
        host.launch(null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static final String CHATS = "{\"conversations\":["
            + "{\"conv_id\":8,\"other_name\":\"Me\",\"last_message\":\"mine\",\"last_msg_id\":50,\"last_sender_id\":1},"
            + "{\"conv_id\":7,\"other_name\":\"Ana Ruiz\",\"last_message\":\"On site?\",\"last_msg_id\":42,\"last_sender_id\":15},"
            + "{\"conv_id\":5,\"other_name\":\"Cy\",\"last_message\":\"later\",\"last_msg_id\":31,\"last_sender_id\":4},"
            + "{\"conv_id\":9,\"other_name\":\"Ben\",\"last_message\":\"hi\",\"last_msg_id\":12,\"last_sender_id\":3}]}";

    static final String ALERTS = "{\"alerts\":[{\"id\":99,\"message\":\"old\"},{\"id\":101,\"message\":\"a1\"},"
            + "{\"id\":106,\"message\":\"a6\"},{\"id\":102,\"message\":\"a2\"},{\"id\":103,\"message\":\"a3\"},"
            + "{\"id\":104,\"message\":\"a4\"},{\"id\":105,\"message\":\"a5\"}]}";
}
