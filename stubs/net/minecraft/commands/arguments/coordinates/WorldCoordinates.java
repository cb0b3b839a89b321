// Stand-in for Minecraft's WorldCoordinates, written from sbw_helldiver's calls: absolute or ~relative x y z.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates implements Coordinates {
    private final Coord x, y, z;

    private WorldCoordinates(Coord x, Coord y, Coord z) { this.x = x; this.y = y; this.z = z; }

    @Override public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(x.get(base.x), y.get(base.y), z.get(base.z));
    }

    /** With centerCorrect, whole absolute x and z numbers name the centre of their block. */
    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coord x = Coord.parse(reader, centerCorrect);
        expectSpace(reader, start);
        Coord y = Coord.parse(reader, false);
        expectSpace(reader, start);
        Coord z = Coord.parse(reader, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }
    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw reader.error("Incomplete (expected 3 coordinates)");
        }
        reader.skip();
    }

    private record Coord(boolean relative, double value) {
        double get(double base) { return relative ? value + base : value; }

        static Coord parse(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '^') throw reader.error("Cannot mix world & local coordinates (everything must either use ^ or not)");
            if (!reader.canRead()) throw reader.error("Expected a coordinate");
            boolean relative = reader.peek() == '~';
            if (relative) reader.skip();
            if (relative && (!reader.canRead() || reader.peek() == ' ')) return new Coord(true, 0.0);
            int start = reader.getCursor();
            double v = reader.readDouble();
            boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
            return new Coord(relative, !relative && centerCorrect && whole ? v + 0.5 : v);
        }
    }
}
