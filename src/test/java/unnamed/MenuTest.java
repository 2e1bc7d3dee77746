package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void splashThenMenu() throws Exception {
        Game.newGame();
        System.out.println("161=" + MainCanvas.readBits(161,1));
        Game.restart();
        System.out.println("161=" + MainCanvas.readBits(161,1));
        Game.start();
        System.out.println("161=" + MainCanvas.readBits(161,1));
    }
}
