package fi.evlanor.tiko.libgdx.mooncargo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;

/**
 * Player.java implements all the functionalities of the shuttle.
 * Takes player inputs and moves the Box2D body accordingly.
 */
public class Player implements ContactListener {

    /**
     * Local up axis. movePlayer() rotates it into world space as the thrust direction.
     */
    private final Vector2 DEF_VECTOR = new Vector2(0, 1);

    /* Textures and animations */
    private Texture noThrottleTexture;
    private Texture bothThrottleTexture;
    private Texture leftThrottleTexture;
    private Texture rightThrottleTexture;
    private TextureAtlas explosionAtlas;
    private Animation<TextureRegion> explosionAnim;
    private Sprite sprite;
    private Body body;

    private Music crashSound;
    private Music deathSound;
    private Music thrusterSound;

    /* Game variables */
    private GameScreen screen;
    private float health;
    private float speed;
    private boolean throttle;
    private boolean alive;
    private boolean repairing;

    /**
     * Player constructor which initializes all the necessary variables.
     * @param screen The GameScreen, where the contact listener is set.
     */
    public Player(GameScreen screen) {
        this.screen = screen;
        // A world holds one contact listener, so this replaces any earlier one. Every contact in
        // the world arrives here, not only those of the shuttle.
        screen.getWorld().setContactListener(this);

        /* Textures and animations */
        noThrottleTexture = new Texture("img/nothrottle.png");
        bothThrottleTexture = new Texture("img/boththrottle.png");
        leftThrottleTexture = new Texture("img/leftthrottle.png");
        rightThrottleTexture = new Texture("img/rightthrottle.png");
        explosionAtlas = new TextureAtlas(Gdx.files.internal("img/explosion.txt"));
        explosionAnim = new Animation<>(0.1f, explosionAtlas.getRegions());
        sprite = new Sprite(noThrottleTexture);
        sprite.setSize(1.8f, 2);
        // The start point 60, 92.8 (96 - 3.2) also becomes the body position below.
        sprite.setPosition(60f, GameScreen.WORLD_HEIGHT - 3.2f);
        sprite.setOrigin(sprite.getWidth() / 2, sprite.getHeight() / 2);

        /* Game variables */
        health = 100f;
        speed = 0;

        /* Physics */
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(sprite.getX(), sprite.getY());

        body = screen.getWorld().createBody(bodyDef);
        body.setUserData("Shuttle");

        body.setLinearDamping(0.7f);
        body.setAngularDamping(0.9f);

        /* Sound effects */
        crashSound = Gdx.audio.newMusic(Gdx.files.internal("audio/crash.wav"));
        deathSound = Gdx.audio.newMusic(Gdx.files.internal("audio/explosion.wav"));
        thrusterSound = Gdx.audio.newMusic(Gdx.files.internal("audio/thruster.wav"));
        thrusterSound.setVolume(0.5f);

        /* Booleans */
        throttle = false;
        alive = true;
        repairing = false;
    }

    /* Getters */
    public Animation<TextureRegion> getAnimation() { return explosionAnim; }
    public Sprite getSprite() { return sprite; }
    public Body getBody() { return body; }
    public float getHealth() { return health; }
    public boolean isAlive() { return alive; }
    public boolean isRepairing() { return repairing; }

    /**
     * Repairs the player health while the shuttle rests on a platform.
     * Decreases the score accordingly.
     */
    public void repair() {
        if (health < 100) {
            health += 1;
            // Each call adds 1 health and takes 10 points while score is positive. GameScreen
            // calls it once per frame, so restoring 30 health costs 300 points.
            if (GameScreen.score > 0) {
                GameScreen.score -= 10;
            }
        }
    }

    /**
     * Moves and rotates the shuttle based on player input.
     */
    public void movePlayer() {
        /* Player input to move shuttle's x and y speed according to thrust force and direction */
        float[] touches = new float[2];
        boolean left = false;
        boolean right = false;
        Vector2 pos = body.getPosition();
        Vector2 dir = body.getWorldVector(DEF_VECTOR);
        // The local up vector, rotated by the body angle and scaled to a thrust force of 16.35.
        dir.scl(16.35f);

        // speed is the larger of |vx| and |vy|. beginContact reads the value from the last
        // movePlayer() call to judge impacts.
        speed = Math.abs(body.getLinearVelocity().x);
        if (Math.abs(body.getLinearVelocity().y) > speed) {
            speed = Math.abs(body.getLinearVelocity().y);
        }

        sprite.setPosition(pos.x - sprite.getWidth() / 2, pos.y - sprite.getHeight() / 2);
        sprite.setRotation((float)Math.toDegrees(body.getAngle()));

        // The sound follows the throttle flag from the previous frame, since throttle is
        // recomputed below.
        if (throttle && !thrusterSound.isPlaying()) {
            thrusterSound.play();
        } else if (!throttle && thrusterSound.isPlaying()) {
            thrusterSound.stop();
        }

        for (int i = 0; i < 2; i++) {
            // Only pointers 0 and 1 are read. An untouched pointer keeps x = 0, which touchTest
            // treats as no touch.
            if (Gdx.input.isTouched(i)) {
                touches[i] = Gdx.input.getX(i);
            }

            switch (touchTest(touches[i])) {
                case 1:
                    right = true;
                    break;
                case 2:
                    left = true;
                    break;
                default:
                    break;
            }
        }

        // Reset before the checks so the texture and flag reflect only this frame's input. When
        // several checks pass, the last texture set wins.
        sprite.setTexture(noThrottleTexture);
        throttle = false;

        if (Gdx.input.isKeyPressed(Input.Keys.UP) || (left && right)) {
            body.applyForceToCenter(dir, true);
            sprite.setTexture(bothThrottleTexture);
            throttle = true;
            thrusterSound.setVolume(0.5f);
        }

        if (Gdx.input.isKeyPressed(Input.Keys.LEFT) || (left && !right)) {
            // A negative angular impulse turns the body clockwise.
            body.applyAngularImpulse(-0.03f, true);
            sprite.setTexture(leftThrottleTexture);
            throttle = true;
            thrusterSound.setVolume(0.25f);
        }

        if (Gdx.input.isKeyPressed(Input.Keys.RIGHT) || (!left && right)) {
            body.applyAngularImpulse(0.03f, true);
            sprite.setTexture(rightThrottleTexture);
            throttle = true;
            thrusterSound.setVolume(0.25f);
        }
    }

    /* Class ContactListener methods */
    @Override
    public void beginContact(Contact contact) {
        // Impacts above speed 1.2 cost 23 health per unit of speed, so speed 2.0 costs 46. Only
        // damage greater than the remaining health kills. A contact this fast neither repairs nor
        // counts as a delivery, even on a platform.
        if (speed > 1.2f) {
            float damage = 23 * speed;

            if (damage > health) {
                health = 0;
                alive = false;
                thrusterSound.stop();
                deathSound.play();
            } else {
                health -= damage;
                crashSound.play();
            }
        } else {
            // Assumes every body carries String user data; a body without it fails here.
            String stringA = (String) contact.getFixtureA().getBody().getUserData();
            String stringB = (String) contact.getFixtureB().getBody().getUserData();

            if (stringA.contains("platform") || stringB.contains("platform")) {
                repairing = true;
            }
            // A delivery counts when either body is the current target platform.
            if (stringA.equals("platform" + screen.getNextPlatform())
                    || stringB.equals("platform" + screen.getNextPlatform())) {
                screen.setNextPlatform();
            }
        }
    }

    @Override
    public void endContact(Contact contact) {
        // Any contact ending clears the flag, including contacts with the ground.
        repairing = false;
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {}

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {}

    /**
     * Disposes of the class variables when the screen is no longer used.
     */
    public void dispose() {
        noThrottleTexture.dispose();
        bothThrottleTexture.dispose();
        leftThrottleTexture.dispose();
        rightThrottleTexture.dispose();
        explosionAtlas.dispose();
        crashSound.dispose();
        deathSound.dispose();
        thrusterSound.dispose();
    }

    /**
     * Determines the area of the screen that is touched.
     * For mobile devices, user can touch the left and right sides of the screen
     * to rotate the shuttle instead of using the keys.
     * @param x The x position of the touch.
     * @return 1 if on the right side of the screen, 2 if on the left and 0 otherwise.
     */
    private int touchTest(float x) {
        int i = 0;

        // x == 0 means no touch. The screen splits into thirds using integer division: at width
        // 900, x below 300 is left (2), x above 600 is right (1), and the middle gives 0.
        if (x != 0) {
            if (x < Gdx.graphics.getWidth() / 3) {
                i = 2;
            } else if (x > Gdx.graphics.getWidth() / 3 * 2) {
                i = 1;
            }
        }
        return i;
    }
}
