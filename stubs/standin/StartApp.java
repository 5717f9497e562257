// The start: runs the app against the simulated sonde and prints what its screen shows as data
// arrives. Run it with: mvn -q test -Dtest=StartApp (mvn test skips it by its name).
package standin;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import uk.co.velsarex.proteus.MainIntf;
import uk.co.velsarex.proteus.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        Sonde sonde = Host.sonde("Sonde", "00:11:22:AA:BB:CC", 1000);
        ActivityController<MainIntf> app = Robolectric.buildActivity(MainIntf.class).setup();
        MainIntf screen = app.get();

        String shownRows = "";
        for (int data = 0; data < 5; ) {
            final String before = shownRows;
            if (!Host.waitFor(() -> !rows(screen).equals(before), 15000)) {
                System.out.println("No new data in 15 s. Status: " + status(screen));
                break;
            }
            shownRows = rows(screen);
            if (shownRows.isEmpty()) continue;
            data++;
            System.out.println("--- data line " + data + " ---");
            System.out.println("Status: " + status(screen));
            System.out.print(shownRows);
        }
        System.out.println("The app sent: " + sonde.received);

        screen.finish();
        app.pause().stop().destroy();
        sonde.stop();
    }

    private static String status(MainIntf screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString().replace("\n", " / ");
    }

    /** The data list's rows, e.g. "Temp °C: 20.51 | 20.50 | 20.49". */
    private static String rows(MainIntf screen) {
        ListAdapter list = ((ListView) screen.findViewById(R.id.center_list)).getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItem(i);
            b.append(row.get("hdr1")).append(' ').append(row.get("hdr2")).append(": ").append(row.get("data"))
             .append(" | ").append(row.get("data1")).append(" | ").append(row.get("data2")).append('\n');
        }
        return b.toString();
    }
}
