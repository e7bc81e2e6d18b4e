/*
 * Wraps eight Nokia tone-format sounds that are built once from static byte arrays and played on
 * demand. Each play reads SettingsStore flags at call time: effects obey the sounds flag, the
 * background loop obeys the melody flag, and vibration also needs the vibrate flag. Every play
 * method stops its own Sound before starting it, so a repeated call restarts the clip instead of
 * layering it. stopLoop is the only shown way to end the endless loop.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundManager {
	
    private final Sound tapSound;
    private final Sound alertSound;
    private final Sound buttonSound;
    private final Sound scoreSound;
    private final Sound winSound;
    private final Sound failSound;
    private final Sound hitSound;
    private final Sound loopSound;
    

    /**
     * Raw tone data handed unchanged to the matching Sound, with FORMAT_TONE, in the constructor.
     */
    private static final byte[] tapMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 23, 24, -60, -104, 97, -122, 24, 97, -90, 26, 97, -90, 28, 97, -58, 28, 97, 38, 0, 0};
    private static final byte[] alertMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 15, 48, -60, 22, 65, 84, 19, 65, 84, 17, 65, 84, 0, 0};
    private static final byte[] buttonMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 19, 24, -59, 17, 97, 56, 17, 97, -124, 21, -127, 102, 21, 97, 54, 17, 96, 0};
    private static final byte[] scoreMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 9, 32, -60, -102, -127, 24, 26, -128, 0};
    private static final byte[] winMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 9, 38, -60, 24, -127, 104, 0, 0};
    private static final byte[] failMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 13, 38, -60, -102, -127, 88, 28, -127, 56, 22, -127, 24, 0, 0};
    private static final byte[] hitMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 9, 38, -60, -106, -127, -120, 22, -128, 0};
    private static final byte[] loopMelody = {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 75, 32, -60, -107, 65, 6, 22, 97, -122, 16, 97, 18, 16, 97, 52, 16, 97, 86, 22, 33, 4, 24, 65, 6, 26, 97, -58, 16, 97, 98, 16, 97, -90, 16, 97, -58, 17, 65, 52, 21, 65, 86, 16, 97, 102, 24, 97, 6, 17, 33, 6, 19, 97, 6, 21, 97, 98, 16, 32, 0};

    /**
     * Creates every Sound up front, so the play methods never allocate, and every final field is
     * set once the constructor returns.
     */
    public SoundManager() {
        tapSound = new Sound(SoundManager.tapMelody,Sound.FORMAT_TONE);
        alertSound = new Sound(SoundManager.alertMelody,Sound.FORMAT_TONE);
        buttonSound = new Sound(SoundManager.buttonMelody,Sound.FORMAT_TONE);
        scoreSound = new Sound(SoundManager.scoreMelody,Sound.FORMAT_TONE);
        winSound = new Sound(SoundManager.winMelody,Sound.FORMAT_TONE);
        failSound = new Sound(SoundManager.failMelody,Sound.FORMAT_TONE);
        hitSound = new Sound(SoundManager.hitMelody,Sound.FORMAT_TONE);
        loopSound = new Sound(SoundManager.loopMelody,Sound.FORMAT_TONE);
    }
    
    /**
     * stop() rewinds a clip that may still be sounding, so rapid taps restart it. play(1) then
     * plays it a single time.
     */
    public void playTap() {
        if (!SettingsStore.isSounds()) {
            return;
        }
        
        if (tapSound == null) { 
            return;
        }
        
        this.tapSound.stop();
        this.tapSound.play(1);
        
    }
    
    public void playAlert() {
        if (!SettingsStore.isSounds()) {
            return;
        }
        
        if (alertSound == null) { 
            return;
        }
       
        this.alertSound.stop();
        // The count of 3 plays the alert three times in a row, while the other effects play once.
        this.alertSound.play(3);
        
    }
    
    public void playButton() {
        if (!SettingsStore.isSounds()) {
            return;
        }
        
        if (buttonSound == null) { 
            return;
        }
        
        this.buttonSound.stop();
        this.buttonSound.play(1);
        
    }
    
    public void playScore() {
        if (!SettingsStore.isSounds()) {
            return;
        }
        
        if (scoreSound == null) { 
            return;
        }
        
        this.scoreSound.stop();
        this.scoreSound.play(1);
        
    }
    
    /**
     * Vibration runs before the null check and sits behind the sounds flag. With sounds off there
     * is no vibration, even when vibrate is on.
     */
    public void playFail() {
        if (!SettingsStore.isSounds()) {
            return;
        }
        
        vibrate(300);
        
        if (failSound == null) { 
            return;
        }
        
        this.failSound.stop();
        this.failSound.play(1);
        
    }
    
    public void playWin() {
        if (!SettingsStore.isSounds()) {
            return;
        }
        
        if (winSound == null) { 
            return;
        }
        
        this.winSound.stop();
        this.winSound.play(1);
        
    }
    
    /**
     * Checks the melody flag, not the sounds flag, so background music and effects can be turned
     * on or off independently.
     */
    public void playLoop() {
        if (!SettingsStore.isMelody()) {
            return;
        }
        
        if (loopSound == null) { 
            return;
        }
        
        this.loopSound.stop();
        // 0 repeats the melody endlessly
        this.loopSound.play(0);
        
    }
    
    /**
     * Stops with no settings check, so it also silences a loop that started before the melody flag
     * was turned off.
     */
    public void stopLoop() {
        this.loopSound.stop();
    }
    
    /**
     * Vibrates for time milliseconds at intensity 100; playFail passes 300. Any exception from the
     * device call is swallowed, so it never reaches playFail.
     */
    private void vibrate(int time)
    {
        if (!SettingsStore.isVibrate()) {
            return;
        }
        
        try {
            DeviceControl.startVibra(100, time);
        } catch (Exception ignore) {
        }
        
        
    }
    
    
    
    
}
