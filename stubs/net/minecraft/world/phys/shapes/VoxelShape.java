// Stand-in for Minecraft's VoxelShape, written from sbw_helldiver's calls: a plain list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    /**
     * Boxes are kept exactly as given, not merged into a voxel grid as Minecraft's VoxelShape
     * does.
     */
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public boolean m_83281_() { return isEmpty(); }
    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        return m;
    }
    public double m_83297_(Direction.Axis axis) { return max(axis); }
    public List<AABB> toAabbs() { return boxes; }
    public List<AABB> m_83299_() { return toAabbs(); }
    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }
}
