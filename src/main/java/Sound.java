import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Short tones through the device's tone generator, and the vibration switch.
 */
public class Sound {
    public int currentSound;

    /**
     * Each id has its own pitch, two semitones apart from middle C; for example, id 4 (the start
     * of a run) plays note 68 for 150 ms. Nothing plays while sound is off.
     */
    public void play(final int id) {
        if (!SystemData.soundEnabled) {
            return;
        }
        this.currentSound = id;
        try {
            Manager.playTone(60 + 2 * id, 150, 60);
        }
        catch (Exception ex) {}
    }

    // Tones end by themselves; this only forgets the background sound.
    public void stop() {
        this.currentSound = 0;
    }

    public void vibrate(final int duration) {
        if (SystemData.vibrationEnabled) {
            Display.getDisplay(SystemData.demo).vibrate(duration);
        }
    }

    public void stopVibration() {
        Display.getDisplay(SystemData.demo).vibrate(0);
    }

    public void setSoundEnabled(final boolean enabled) {
        SystemData.soundEnabled = enabled;
        if (!enabled) {
            this.stop();
        }
    }

    public void setVibrationEnabled(final boolean enabled) {
        SystemData.vibrationEnabled = enabled;
        if (!enabled) {
            this.stopVibration();
        }
    }
}
