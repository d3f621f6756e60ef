/*
 * Stand-in for the Physics Body Editor's libGDX loader, which no package registry serves.
 * Written from MoonCargo's calls, with only the members GameScreen uses.
 */
package aurelienribon.bodyeditor;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Reads the Physics Body Editor's JSON export and attaches its polygons to Box2D bodies.
 */
public class BodyEditorLoader {

    private final JsonValue rigidBodies;

    /**
     * Reads the rigid bodies of an exported file.
     * @param file The editor's JSON export.
     */
    public BodyEditorLoader(FileHandle file) {
        rigidBodies = new JsonReader().parse(file).get("rigidBodies");
    }

    /**
     * Attaches one fixture per polygon of the named rigid body to the given body.
     * The points are taken relative to the rigid body's origin and multiplied by the scale.
     * @param body The body that gets the fixtures.
     * @param name The name of the rigid body in the file.
     * @param fd The fixture definition to use; its shape is replaced.
     * @param scale The width of the body in world units.
     */
    public void attachFixture(Body body, String name, FixtureDef fd, float scale) {
        PolygonShape shape = new PolygonShape();

        for (JsonValue rigidBody : rigidBodies) {
            // A name not in the file attaches nothing here, whereas the editor's own loader
            // throws. Circles in the export are also skipped.
            if (!name.equals(rigidBody.getString("name"))) {
                continue;
            }
            JsonValue origin = rigidBody.get("origin");

            for (JsonValue polygon : rigidBody.get("polygons")) {
                Vector2[] vertices = new Vector2[polygon.size];
                int i = 0;

                for (JsonValue point : polygon) {
                    vertices[i++] = new Vector2((point.getFloat("x") - origin.getFloat("x")) * scale,
                                                (point.getFloat("y") - origin.getFloat("y")) * scale);
                }
                shape.set(vertices);
                fd.shape = shape;
                body.createFixture(fd);
            }
        }
        shape.dispose();
    }
}
