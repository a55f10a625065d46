/*
 * Puts four kinds of foe through the real game loop, each test continuing a saved game at a chosen
 * level and stepping ticks by hand. The level 3 rival must move, lay a bomb, fall to repeated
 * damage, show a Dialog, walk off the map and open the exit. The level 4 flyers patrol, shoot the
 * hero and, blasted one by one, open the exit. Level 1 creatures roam, hurt the hero and are put
 * out of play by a blast, and the level 2 turret lobs bombs until three blasts bring it down.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FoesTest extends GameTestBase
{
    /** Waits up to so many ticks for the hero to fall; then for the level to take him back. */
    private boolean heroFalls(int ticks) throws Exception
    {
        for (int i = 0; i < ticks && game.hero.state != GridUnit.STATE_DEAD; i++)
        {
            tick();
        }
        boolean fell = game.hero.state == GridUnit.STATE_DEAD;
        // Once the hero has fallen, ticks continue until gameState is 7, the state in which play()
        // presses KEY_NUM0, so a later play() can resume the level.
        for (int i = 0; i < 100 && game.gameState != 7; i++)
        {
            tick();
        }
        return fell;
    }

    /** Beats an enemy: hits it whenever it can be hurt until it falls. */
    private void beat(GridUnit enemy) throws Exception
    {
        // Damage is dealt only while the enemy is STATE_ACTIVE, and the 400-tick cap ends the loop
        // if it never reaches STATE_DEAD.
        for (int i = 0; i < 400 && enemy.state < GridUnit.STATE_DEAD; i++)
        {
            game.hero.resetState();
            if (enemy.state == GridUnit.STATE_ACTIVE)
            {
                enemy.takeDamage();
            }
            tick();
        }
    }

    @Test
    public void enemyMovesLaysBombsFallsWithAMessageLeavesAndOpensTheExit() throws Exception
    {
        continueAt(3);
        // A fixed seed makes the enemy's random choices the same on every run.
        game.random = new Random(3);
        play();
        GridUnit enemy = (GridUnit) game.enemies.elementAt(0);
        int startX = enemy.pos[0], startY = enemy.pos[1];
        boolean laidBomb = false;
        // The hero stands one tile (16 px) left of the enemy, within reach of its bombs.
        game.hero.placeAt(startX - 16, startY);
        for (int i = 0; i < 200; i++)
        {
            game.hero.resetState();
            tick();
            for (int j = 0; j < game.hazards.size(); j++)
            {
                // laidBomb stays true once any hazard on any tick is owned by this enemy.
                laidBomb |= ((Explosion) game.hazards.elementAt(j)).owner == enemy;
            }
        }
        assertTrue(enemy.pos[0] != startX || enemy.pos[1] != startY);
        assertTrue(laidBomb);
        beat(enemy);
        assertEquals(GridUnit.STATE_DEAD, enemy.state);
        for (int i = 0; i < 100 && game.gameState != 7; i++)
        {
            game.hero.resetState();
            tick();
        }
        assertTrue("the rival's message on level 3", GameScreen2.screenStack.elementAt(0) instanceof Dialog);
        // KEY_NUM5 closes the Dialog, which closes on the FIRE action and lets the enemy start
        // leaving.
        press(Canvas.KEY_NUM5);
        assertEquals(GridUnit.STATE_EXITING, enemy.state);
        for (int i = 0; i < 100 && !game.exitOpen; i++)
        {
            tick();
        }
        // The enemy has walked past the right edge of the map.
        assertTrue(enemy.pos[0] >= game.mapWidthPx);
        // Tile (12, 6) must now hold 21, the value the flyer test finds at tile (12, 7) once
        // exitOpen is set.
        assertEquals(21, tile(12, 6));
    }

    @Test
    public void flyersMoveShootAndTheLastOneBlastedOpensTheExit() throws Exception
    {
        continueAt(4);
        play();
        assertEquals(3, game.flyers.size());
        Flyer first = (Flyer) game.flyers.elementAt(0);
        int startX = first.tileX;
        tick(10);
        assertTrue(first.tileX != startX);
        // The hero stands in the path of the flyer that patrols column 11
        game.hero.placeAt(176, 176);
        assertTrue("a cannonball hit the hero", heroFalls(200));
        play();
        while (game.flyers.size() > 0)
        {
            Flyer flyer = (Flyer) game.flyers.elementAt(0);
            assertEquals(20, tile(12, 7));
            // A reach-1 blast centred on the flyer's tile covers it, and tick(2) lets the blast
            // start burning and be checked.
            blast(flyer.tileX, flyer.tileY, 1);
            tick(2);
            assertFalse(game.flyers.contains(flyer));
            assertEquals("points shown", 25000, ((Effect) game.effects.lastElement()).value);
        }
        // Tile (12, 7) keeps 20 while any flyer is left and turns 21 only after the last one is
        // blasted.
        assertEquals(21, tile(12, 7));
        assertTrue(game.exitOpen);
    }

    @Test
    public void creaturesRoamHurtOnTouchAndABlastEndsThemForPoints() throws Exception
    {
        continueAt(1);
        play();
        assertEquals(2, game.pickups.size());
        Pickup creature = (Pickup) game.pickups.elementAt(0);
        int startX = creature.pixelX, startY = creature.pixelY;
        tick(20);
        assertTrue(creature.pixelX != startX || creature.pixelY != startY);
        game.hero.placeAt(64, 80);
        assertTrue("a creature reached the hero", heroFalls(600));
        play();
        creature = (Pickup) game.pickups.elementAt(1);
        // The creature must sit exactly on a tile so that pixelX / 16 and pixelY / 16 name the
        // tile the blast covers.
        while (creature.pixelX % 16 != 0 || creature.pixelY % 16 != 0)
        {
            game.hero.resetState();
            tick();
        }
        blast(creature.pixelX / 16, creature.pixelY / 16, 1);
        tick(2);
        // isExpired is false afterwards because the creature is now hidden, not because the blast
        // missed.
        assertFalse(creature.isExpired());
        assertEquals(5000, ((Effect) game.effects.lastElement()).value);
        int x = creature.pixelX;
        tick(10);
        // A hidden creature returns from update at once, so its position stays fixed.
        assertEquals("it is out of play", x, creature.pixelX);
        assertFalse(creature.hitsPlayer());
    }

    @Test
    public void bossLobsBombsAtTheHeroAndFallsAfterEnoughBlasts() throws Exception
    {
        continueAt(2);
        play();
        assertNotNull(game.boss);
        tick(50);
        assertEquals(1, game.hazards.size());
        Explosion lobbed = (Explosion) game.hazards.elementAt(0);
        // A lobbed bomb has no owner, and it lands on the hero's tile (1, 1).
        assertNull(lobbed.owner);
        assertEquals(1, lobbed.tileX);
        assertEquals(1, lobbed.tileY);
        walk(Canvas.KEY_NUM8, 2);
        for (int hit = 0; hit < 3; hit++)
        {
            // Old hazards are cleared so that only the new blast on the turret's tiles burns;
            // three blasts match 3 + 2 * type for a type 0 turret.
            game.hazards.removeAllElements();
            blast(7, 8, 1);
            tick(12);
        }
        assertEquals("the turret fell for points", 100000, ((Effect) game.effects.lastElement()).value);
        game.hazards.removeAllElements();
        tick(100);
        // A destroyed turret returns from update before its lob timer, so no hazard appears.
        assertEquals("it lobs no more", 0, game.hazards.size());
    }
}
