// Stand-in for ForgeGradle's name mapping, written for sbw_helldiver's build: on the real toolchain each Minecraft
// member has one name in the built mod, so an override under one spelling is reached by a call under the other.
// The stand-ins give such a member both its SRG and its Mojang name, one forwarding to the other; this step, run
// on the compiled classes, gives every override and call in the mod's classes the spelling that does the work.
package net.minecraftforge.gradle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class StandInNameMapping {
    private static final String SRG = "m_\\d+_";
    /** "owner.name+desc" of a stand-in method that only forwards to its other spelling, to that spelling. */
    private final Map<String, String> forwards = new HashMap<>();
    private final Map<String, List<String>> supertypes = new HashMap<>();

    /** Arguments: the compiled classes folder, then the mod's package folder in it (com/example/...). */
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]);
        String modPrefix = args[1].endsWith("/") ? args[1] : args[1] + "/";
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) { files = walk.filter(p -> p.toString().endsWith(".class")).toList(); }
        StandInNameMapping mapping = new StandInNameMapping();
        List<Path> mod = new ArrayList<>();
        for (Path file : files) {
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            List<String> supers = new ArrayList<>(node.interfaces);
            if (node.superName != null) supers.add(node.superName);
            mapping.supertypes.put(node.name, supers);
            if (node.name.startsWith(modPrefix)) mod.add(file); else mapping.readForwards(node);
        }
        for (Path file : mod) Files.write(file, mapping.remap(Files.readAllBytes(file)));
    }

    private void readForwards(ClassNode node) {
        for (MethodNode method : node.methods) {
            if ((method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) != 0) continue;
            List<AbstractInsnNode> code = new ArrayList<>();
            for (AbstractInsnNode insn : method.instructions) if (insn.getOpcode() >= 0) code.add(insn);
            Type[] args = Type.getArgumentTypes(method.desc);
            if (code.size() != args.length + 3 || !(code.get(args.length + 1) instanceof MethodInsnNode call)) continue;
            boolean forwardsAll = code.get(0) instanceof VarInsnNode self && self.var == 0 && self.getOpcode() == Opcodes.ALOAD;
            for (int i = 0, slot = 1; i < args.length && forwardsAll; slot += args[i++].getSize()) {
                forwardsAll = code.get(i + 1) instanceof VarInsnNode load && load.var == slot
                        && load.getOpcode() == args[i].getOpcode(Opcodes.ILOAD);
            }
            boolean otherSpelling = method.name.matches(SRG) != call.name.matches(SRG);
            if (forwardsAll && otherSpelling && call.desc.equals(method.desc) && call.getOpcode() != Opcodes.INVOKESTATIC
                    && call.getOpcode() != Opcodes.INVOKESPECIAL) {
                forwards.put(node.name + "." + method.name + method.desc, call.name);
            }
        }
    }

    /** The working spelling of [name] as seen on [owner] or any of its supertypes, or [name] itself. */
    private String working(String owner, String name, String desc, Set<String> seen) {
        if (!seen.add(owner)) return null;
        String to = forwards.get(owner + "." + name + desc);
        if (to != null) return to;
        for (String parent : supertypes.getOrDefault(owner, List.of())) {
            String found = working(parent, name, desc, seen);
            if (found != null) return found;
        }
        return null;
    }

    private byte[] remap(byte[] bytes) {
        Remapper remapper = new Remapper() {
            @Override public String mapMethodName(String owner, String name, String desc) {
                String to = working(owner, name, desc, new HashSet<>());
                return to != null ? to : name;
            }
        };
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassRemapper(new ClassVisitor(Opcodes.ASM9, writer) {
            private final Set<String> declared = new HashSet<>();
            private String name;
            @Override public void visit(int version, int access, String name, String sig, String superName, String[] ifs) {
                this.name = name;
                super.visit(version, access, name, sig, superName, ifs);
            }
            @Override public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] ex) {
                if (!declared.add(method + desc)) throw new IllegalStateException(name + " declares " + method + desc + " under both spellings");
                return super.visitMethod(access, method, desc, sig, ex);
            }
        }, remapper), 0);
        return writer.toByteArray();
    }
}
