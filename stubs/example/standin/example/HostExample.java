// Example of the game-SDK host's part, under Robolectric (the Android host): it starts the stand-in
// server in-process, builds ApplicationCloudMusic with props from a config file and calls
// handleOnApplicationOnCreate, creates SdkCloudMusic, calls init and sdkOnResume, then sends each
// line of a commands file and prints what comes back. Run it with
//   mvn -B -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false \
//     -Dhost.config=stubs/example/host-config.properties -Dhost.commands=stubs/example/host-commands.txt
// Commands file lines: an extendFunc JSON; "page <json>" posts a message to the open page's bridge;
// "wait <ms>" lets the player run; blank lines and lines starting with # are skipped.
package standin.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper;
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofitReleaseKt;
import com.netease.ntunisdk.ApplicationCloudMusic;
import com.netease.ntunisdk.SdkCloudMusic;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** How long a line may take to be answered. */
    private static final long REPLY_WAIT_MS = 5000;
    private static final String REAL_SERVICES = "robolectric.bindRealServices";
    private static final String[] CHANNEL_KEYS = {"CLOUDMUSIC_SDKCONFIG", "CLOUDMUSIC_CLIENTTYPE",
            "CLOUDMUSIC_CHANNEL", "CLOUDMUSIC_DEVICETYPE", "CLOUDMUSIC_OS", "CLOUDMUSIC_BRAND"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<ActivityController<Activity>> pages = new ArrayList<>();
    private SdkCloudMusic channel;

    @Test
    public void run() throws Exception {
        Properties props = new Properties();
        try (FileReader in = new FileReader(System.getProperty("host.config", "stubs/example/host-config.properties"))) {
            props.load(in);
        }
        List<String> commands = Files.readAllLines(Paths.get(System.getProperty("host.commands", "stubs/example/host-commands.txt")));

        StandInServer server = StandInServer.start(0);
        String previous = System.setProperty(CMRetrofitReleaseKt.BASE_URL_PROPERTY, server.baseUrl());
        try {
            start(props);
            for (String line : commands) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.startsWith("wait ")) {
                    settle(Long.parseLong(line.substring(5).trim()), () -> false);
                } else if (line.startsWith("page ")) {
                    toPage(line.substring(5).trim());
                } else {
                    extendFunc(line);
                }
            }
        } finally {
            System.clearProperty(REAL_SERVICES);
            if (previous == null) {
                System.clearProperty(CMRetrofitReleaseKt.BASE_URL_PROPERTY);
            } else {
                System.setProperty(CMRetrofitReleaseKt.BASE_URL_PROPERTY, previous);
            }
            server.stop();
        }
    }

    /** The host's start: the application, then the channel. */
    private void start(Properties props) throws Exception {
        // Android's part for the play service: Robolectric creates and binds the manifest's service
        // when the SDK binds it, and its MediaPlayer reports 20 s for any audio it opens.
        System.setProperty(REAL_SERVICES, "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));

        SdkMgr.init(props.getProperty("HOST_CHANNEL", "netease"), this::answer)
                .setPropStr("UDID", props.getProperty("UDID", ""));
        JSONObject config = new JSONObject();
        for (String key : CHANNEL_KEYS) {
            if (props.containsKey(key)) config.put(key, props.getProperty(key));
        }
        ApplicationCloudMusic application = new ApplicationCloudMusic(app);
        application.setPropStr("APPID", props.getProperty("APPID"));
        application.setPropStr("APP_SECRET", props.getProperty("APP_SECRET"));
        String key = props.getProperty("APP_KEY");
        if ("generate".equals(key)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
            System.out.println("APP_KEY: a throw-away RSA key generated for this run");
        }
        application.setPropStr("APP_KEY", key);
        application.readConfig(config);
        application.handleOnApplicationOnCreate(app, app);

        channel = new SdkCloudMusic(app);
        channel.readConfig(config);
        channel.setExtendFuncListener(json -> {
            calls.add(json);
            System.out.println("extendFuncCall: " + json);
        });
        channel.init(code -> System.out.println("finishInit: " + code));
        channel.sdkOnResume();
        settle(0, () -> false);
    }

    /** The host's side of ntExtendFunc: a user ticket for the channel that asks. */
    private void answer(String json) {
        System.out.println("ntExtendFunc: " + json);
        try {
            JSONObject request = new JSONObject(json);
            if (!"getUserTicket".equals(request.optString("methodId"))) return;
            JSONObject reply = new JSONObject()
                    .put("methodId", request.getString("callbackMethodId"))
                    .put("channel", request.optString("source"))
                    .put("ticket", "ticket-" + UUID.randomUUID())
                    .put("hashCode", request.get("hashCode"));
            System.out.println("extendFunc: " + reply);
            channel.extendFunc(reply.toString());
        } catch (Exception e) {
            System.out.println("ntExtendFunc: cannot answer " + e);
        }
    }

    /** Sends the line and waits for the reply of the same methodId. */
    private void extendFunc(String line) throws Exception {
        String methodId = methodId(line);
        int from = calls.size();
        channel.extendFunc(line);
        boolean answered = settle(REPLY_WAIT_MS, () -> calls.subList(from, calls.size()).stream()
                .anyMatch(call -> methodId != null && methodId.equals(methodId(call))));
        if (!answered) System.out.println("(no reply)");
    }

    private static String methodId(String json) {
        try {
            return new JSONObject(json).optString("methodId", null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Posts the message to the open page's bridge and prints the page's reply. */
    private void toPage(String message) throws Exception {
        WebView webView = pages.isEmpty() ? null : findWebView(pages.get(pages.size() - 1).get().getWindow().getDecorView());
        if (webView == null) {
            System.out.println("(no page open)");
            return;
        }
        ShadowWebView shadow = shadowOf(webView);
        // The bridge answers with a new script each time: a reply is one not seen before the post.
        String seen = shadow.getLastEvaluatedJavascript(), seenUrl = shadow.getLastLoadedUrl();
        String reply = "MNBCallback(" + new JSONObject(message).optLong("seq") + ",";
        ((BaseWebViewWrapper.PageBridge) shadow.getJavascriptInterface(BaseWebViewWrapper.BRIDGE_NAME)).postMessage(message);
        Supplier<String> answer = () -> {
            String js = shadow.getLastEvaluatedJavascript(), url = shadow.getLastLoadedUrl();
            if (js != seen && js != null && js.contains(reply)) return js;
            return url != seenUrl && url != null && url.contains(reply) ? url : null;
        };
        System.out.println(settle(REPLY_WAIT_MS, () -> answer.get() != null) ? "page: " + answer.get() : "(no page reply)");
    }

    /**
     * Runs the main looper, its clock keeping pace with the wall clock, until the condition holds or
     * the time is up; opens the activities the program started and destroys the ones it finished.
     */
    private boolean settle(long ms, Supplier<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                @SuppressWarnings("unchecked")
                Class<Activity> type = (Class<Activity>) Class.forName(started.getComponent().getClassName());
                pages.add(Robolectric.buildActivity(type, started).setup());
            }
            pages.removeIf(page -> {
                if (!page.get().isFinishing()) return false;
                page.pause().stop().destroy();
                return true;
            });
            if (done.get()) return true;
            if (System.currentTimeMillis() >= deadline) return false;
            Thread.sleep(20);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
