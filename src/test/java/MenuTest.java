/*
 * Checks the menu screens: settings write the music and sound choices to the "settings" record
 * store, About and Help show their texts in the Portuguese language entry and Back returns to the
 * main menu, Exit ends the MIDlet, and the current music player follows the level, a blast and the
 * settings.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class MenuTest extends GameTestBase
{
    @Test
    public void settingsSwitchMusicAndSoundAndKeepThemInTheRecordStore() throws Exception
    {
        toMenu(0);
        select(Strings.get(47));
        assertSame(game.settingsForm, display.getCurrent());
        assertTrue(game.settingsChoices.isSelected(0));
        // Unchecking choice 0 switches music off and leaves sound on.
        game.settingsChoices.setSelectedIndex(0, false);
        command(Strings.get(52));
        assertFalse(GameScreen.musicEnabled);
        assertTrue(GameScreen.soundEnabled);
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        // With music off and sound on, the first byte of record 1 is 2.
        assertEquals(2, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        assertEquals(Strings.get(43), display.getCurrent().getTitle());
    }

    @Test
    public void aboutAndHelpShowTheirTextsAndBackReturnsToTheMenu() throws Exception
    {
        toMenu(2);
        select(Strings.get(48));
        Form about = (Form) display.getCurrent();
        assertEquals("Sobre", about.getTitle());
        assertEquals(Strings.get(53), ((StringItem) about.get(0)).getText());
        command("Voltar");
        select(Strings.get(49));
        Form help = (Form) display.getCurrent();
        assertTrue(((StringItem) help.get(0)).getText().startsWith("2/4/6/8"));
        command("Voltar");
        assertEquals("Menu principal", display.getCurrent().getTitle());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        toMenu(0);
        select(Strings.get(50));
        // After Exit, the emulator no longer runs this MIDlet.
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void musicPlaysTheLevelTrackAndSoundsAsTheSettingsAllow() throws Exception
    {
        for (int i = 0; i < GameScreen.musicNames.length; i++)
        {
            // Each track resource must parse as MIDI with a nonzero tick length.
            byte[] track = GameScreen.readResource(GameScreen.musicNames[i] + ".mid");
            assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(track)).getTickLength() > 0);
        }
        newGame();
        assertTrue(GameScreen.musicLoaded[7]);
        play();
        assertSame("the level's music", GameScreen.musicPlayers[7], GameScreen.currentPlayer);
        // KEY_NUM5 lays a bomb; walking two tiles away and waiting 60 ticks lets it go off and
        // play its sound.
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM6, 2);
        tick(60);
        assertSame("the blast's sound", GameScreen.musicPlayers[2], GameScreen.currentPlayer);
        GameScreen.soundEnabled = false;
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM4, 2);
        tick(60);
        assertNull("no sound when it is switched off", GameScreen.currentPlayer);
        // Key code -6 brings back a list on which the settings entry is chosen.
        press(-6);
        select(Strings.get(47));
        game.settingsChoices.setSelectedIndex(0, false);
        command(Strings.get(52));
        command(Strings.get(52));
        assertNull("no music when it is switched off", GameScreen.currentPlayer);
    }
}
