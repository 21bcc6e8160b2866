package net.velvatec.flexmonitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, its host here, with the peers of -Dpeers=host:port,host:port, and
 * prints what it shows after one round. Run only by name: mvn test -Dtest=Launch -Dpeers=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Host host = new Host(System.getProperty("peers", "").replace(',', '\n'));
        host.pump();
        System.out.println("title: " + host.activity.getSupportActionBar().getTitle());
        for (int i = 0; i < host.list().getCount(); i++)
            System.out.println(host.cell(i, "address") + "  [" + host.cell(i, "ip") + "]\n" + host.cell(i, "status"));
        View window = host.activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/flexmonitor.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/flexmonitor.png");
    }
}
