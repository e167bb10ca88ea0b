package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.obmen.lsfusion.LsfObmen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The socket protocol's rules that the online jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineProtocolTest {

    /** A server that answers every request with the given bytes, and keeps what it got. */
    static List<byte[]> serve(ServerSocket server, byte[] answer) {
        List<byte[]> requests = new ArrayList<>();
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    request.write(b);
                    if (b == 3) break;
                }
                requests.add(request.toByteArray());
                socket.getOutputStream().write(answer);
                socket.getOutputStream().flush();
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }).start();
        return requests;
    }

    void pointAt(ServerSocket server) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_ONLINE_SERVER", "127.0.0.1")
                .putString("pref_ONLINE_PORT", String.valueOf(server.getLocalPort()))
                .commit();
        Preferences.readPreferences();
        Preferences.online.token = "T1";
    }

    @Test
    public void requestCarriesTokenAndAnswerAfterAFrameOfAnotherRequestIsRead() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            pointAt(server);
            // a late frame of an earlier request (idp 9) and the answer (idp 4), in one write
            List<byte[]> requests = serve(server, new byte[]{2, 9, 1, 0, 3, 2, 4, 1, 0, 3});

            assertTrue(new LsfObmen(RuntimeEnvironment.getApplication()).testConnection());
            // 0x02, packet 4, command 1, the token, 0x03
            assertEquals("\u0002\u0004\u0001T1\u0003", new String(requests.get(0), "cp1251"));
        }
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            pointAt(server);
            // only a frame of another request: no answer
            serve(server, new byte[]{2, 9, 1, 0, 3});

            assertEquals(false, new LsfObmen(RuntimeEnvironment.getApplication()).testConnection());
        }
    }
}
