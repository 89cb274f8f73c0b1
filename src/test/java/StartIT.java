import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Job "start": the game boots through its logos and splash to the title screen. */
public class StartIT {
    @Test
    public void bootsToTitle() {
        Phone phone = Phone.start();
        phone.waitScreen(2);
        phone.ticks(2);
        BufferedImage frame = phone.save("title");
        int first = frame.getRGB(0, 0), differing = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getRGB(x, y) != first) differing++;
        assertTrue("title frame is blank", differing > frame.getWidth() * frame.getHeight() / 20);
    }
}
