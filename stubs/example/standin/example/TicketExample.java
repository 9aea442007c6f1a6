// Example of the caller's part for the ticket-guard component, under Robolectric (the Android host):
// it starts the stand-in server in-process, registers the host's ticket service and the device
// keystore stand-in, inits TicketManager, gets a client ticket, builds the consumer headers for a
// path and reports a game role, printing each answer. Run it with
//   mvn -B -q test -Dtest=TicketExample -Dsurefire.failIfNoSpecifiedTests=false
package standin.example;

import android.app.Application;
import android.util.Pair;

import com.bytedance.sdk.open.aweme.core.OpenHostTicketService;
import com.bytedance.sdk.open.aweme.core.OpenResult;
import com.bytedance.sdk.open.aweme.core.OpenSdkTicketService;
import com.bytedance.sdk.open.aweme.core.OpenServiceManager;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;
import com.bytedance.sdk.open.aweme.openticket.TicketManager;
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.aweme.api.GameAccountRole;
import com.bytedance.ttgame.tob.optional.aweme.impl.RoleReportFunction;
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofitReleaseKt;

import java.util.List;

import jaldalix.optional.aweme.TicketGuardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.keystore.AndroidKeyStoreProvider;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TicketExample {
    private static final String CLIENT_KEY = "example_client_key";

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        String previous = System.setProperty(CMRetrofitReleaseKt.BASE_URL_PROPERTY, server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            AndroidKeyStoreProvider.install();
            DouYinSdkContext.inst().setContext(app);
            // The host app hands out a client code (its user's authorisation) when asked.
            OpenServiceManager.getInst().registerService(OpenHostTicketService.class,
                    callback -> callback.onSuccess("example_client_code"));
            OpenServiceManager.getInst().registerService(OpenSdkTicketService.class,
                    new OpenSdkTicketService() { });
            ServiceManager.registerService(ICoreDataService.class,
                    (event, params) -> System.out.println("host log: " + event + " " + params));

            TicketManager manager = TicketManager.getInstance();
            manager.init(app);
            while (!TicketGuardManager.INSTANCE.getInitResult()) {
                Thread.sleep(10);
            }
            System.out.println("guard ready");

            OpenResult<String> ticket = manager.getClientTicket(CLIENT_KEY);
            System.out.println("client ticket: " + ticket);
            System.out.println("cached ticket: " + manager.getCachedTicket(CLIENT_KEY));

            OpenResult<List<Pair<String, String>>> headers =
                    manager.requestConsumerHeaders(CLIENT_KEY, "/api/example");
            System.out.println("consumer headers: " + headers.getErrCode() + " " + headers.getMsg());
            if (headers.getData() != null) {
                for (Pair<String, String> header : headers.getData()) {
                    System.out.println("  " + header.first + ": " + header.second);
                }
            }

            manager.clearClientTicket(CLIENT_KEY);
            System.out.println("after clear: \"" + manager.getCachedTicket(CLIENT_KEY) + "\"");

            RoleReportFunction report = new RoleReportFunction(
                    new GameAccountRole("role_1", "Example hero", "s1", "Server 1", null), "game_user_1");
            report.reportRole(false, false, 0, null);
            report.invoke(true, true, 0, null);
        } finally {
            if (previous == null) {
                System.clearProperty(CMRetrofitReleaseKt.BASE_URL_PROPERTY);
            } else {
                System.setProperty(CMRetrofitReleaseKt.BASE_URL_PROPERTY, previous);
            }
            server.stop();
        }
    }
}
