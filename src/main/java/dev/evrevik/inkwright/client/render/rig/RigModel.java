/*
 * Loads a skinned mesh from JSON, checks every array length, index, weight and keyframe order, and
 * precomputes quad pairings for the base mesh and each level of detail. Sampling runs in a fixed
 * order. First, tracks writes each node's local translation, rotation and scale from a clip. Next,
 * an optional crossfade blends in a second clip or a captured LocalPose. Last, finish builds world
 * matrices through resolve, forms per-joint skin matrices and, unless skipped, skins the base
 * vertices into the Pose. Pose holds every per-sample buffer plus scratch quaternions, so each
 * concurrent sampler needs its own Pose.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Skinned mesh with node hierarchy, animation clips and optional levels of detail, loaded from JSON. */
public final class RigModel {
    public int version;
    /**
     * Stays 4 when the JSON omits it, because Gson creates the object through the implicit
     * no-argument constructor; read accepts 1 to 32.
     */
    public int influences = 4;
    public float[] positions, normals, uv, weights;
    /**
     * joints holds, per vertex, influences entries that index jointNodes and the skin matrices
     * rather than nodes; jointNodes maps each joint to its node.
     */
    public int[] joints, indices, jointNodes;
    /**
     * One matrix per jointNodes entry, in the same order; finish premultiplies it by that joint
     * node's world matrix.
     */
    public float[][] inverseBind;
    public float emissive;
    public boolean mipmaps;
    public Node[] nodes;
    public Clip[] clips;
    public Lod[] lods;
    /**
     * Built by read from indices through pairQuads, never taken from JSON.
     */
    public transient int[] quads;
    public static final class Lod { public float ratio; public float[] positions, normals, uv, weights; public int[] joints, indices; public transient int[] quads; public int vertices() { return positions.length / 3; } }
    /**
     * A negative parent marks a root; rotation is stored as x, y, z, w.
     */
    public static final class Node { public int parent; public float[] translation, rotation, scale; }
    public static final class Clip { public String name; public float duration; public Channel[] channels; }
    /**
     * values packs one key per time, four floats for rotation and three otherwise; step holds each
     * key until the next one instead of interpolating.
     */
    public static final class Channel { public int node; public String path; public float[] times, values; public boolean step; }
    /**
     * Clip lookup by name, filled by read and by withClips.
     */
    private final Map<String, Clip> names = new HashMap<>();
    /**
     * Vertices per parallel skinning chunk used by skin for a level of detail.
     */
    static final int SKIN_CHUNK = 8192;
    public static RigModel read(Reader reader) {
        RigModel model = new Gson().fromJson(reader, RigModel.class);
        if ((model.version != 1 && model.version != 2) || model.influences < 1 || model.influences > 32 || model.positions.length % 3 != 0 || model.clips.length == 0) throw new IllegalArgumentException("Unsupported skeletal mesh");
        int count = model.positions.length / 3;
        // Example: 100 vertices with influences 4 need 300 normals, 200 uv, 400 weights and 400
        // joints.
        if (model.normals.length != count * 3 || model.uv.length != count * 2 || model.weights.length != count * model.influences || model.joints.length != count * model.influences || model.indices.length % 3 != 0 || model.jointNodes.length != model.inverseBind.length) throw new IllegalArgumentException("Inconsistent skeletal arrays");
        for (int index : model.indices) if (index < 0 || index >= count) throw new IllegalArgumentException("Triangle index out of range");
        for (int joint : model.joints) if (joint < 0 || joint >= model.jointNodes.length) throw new IllegalArgumentException("Joint index out of range");
        // Each vertex's weights must be finite, non-negative and sum to one within 0.002, so {0.5,
        // 0.3, 0.2, 0} passes and {0.5, 0.5, 0.1, 0} fails.
        for (int v = 0; v < count; v++) { float total = 0; for (int k = 0; k < model.influences; k++) { float w = model.weights[v * model.influences + k]; if (!Float.isFinite(w) || w < 0) throw new IllegalArgumentException("Invalid skin weight"); total += w; } if (Math.abs(total - 1) > .002f) throw new IllegalArgumentException("Skin weights must sum to one"); }
        // put returns the earlier clip when a name repeats, which rejects duplicates; key times
        // must strictly increase so the binary search in tracks finds a single segment.
        for (Clip clip : model.clips) { if (clip.duration <= 0 || model.names.put(clip.name, clip) != null) throw new IllegalArgumentException("Invalid or repeated clip name"); for (Channel c : clip.channels) { int width = c.path.equals("rotation") ? 4 : 3; if (c.node < 0 || c.node >= model.nodes.length || c.times.length == 0 || c.values.length != c.times.length * width || (!c.path.equals("rotation") && !c.path.equals("translation") && !c.path.equals("scale"))) throw new IllegalArgumentException("Invalid animation channel"); for (int i=1;i<c.times.length;i++) if(c.times[i]<=c.times[i-1]) throw new IllegalArgumentException("Unordered animation times"); } }
        // Levels of detail reuse the base rig, so their joint indices are checked against the base
        // jointNodes.
        if (model.lods != null) for (Lod lod : model.lods) { int n=lod.positions.length/3; if(lod.positions.length%3!=0||lod.normals.length!=n*3||lod.uv.length!=n*2||lod.weights.length!=n*model.influences||lod.joints.length!=n*model.influences||lod.indices.length%3!=0) throw new IllegalArgumentException("Inconsistent level of detail"); for(int index:lod.indices) if(index<0||index>=n) throw new IllegalArgumentException("Level of detail index out of range"); for(int joint:lod.joints) if(joint<0||joint>=model.jointNodes.length) throw new IllegalArgumentException("Level of detail joint out of range"); }
        model.quads = pairQuads(model.indices);
        if(model.lods!=null) for(Lod lod:model.lods) lod.quads=pairQuads(lod.indices);
        // Sampling the first clip once on a throwaway pose runs resolve and finish, so
        // out-of-range or cyclic parents raise during loading instead of at render time.
        model.sample(model.clips[0].name, 0, true, null, 0, true, 1, model.newPose());
        return model;
    }
    /** Returns a copy sharing this model's geometry and rig but using the given clips.
     *
     * <p>The returned copy contains no per-pose buffers.
     */
    public RigModel withClips(Clip[] imported) {
        // Arrays are shared, not copied, so edits to geometry show in both models; names is
        // rebuilt from imported, and with a repeated name the later clip wins lookups.
        RigModel m = new RigModel(); m.version = version; m.influences = influences; m.positions = positions; m.normals = normals; m.uv = uv; m.weights = weights; m.joints = joints; m.indices = indices; m.jointNodes = jointNodes; m.inverseBind = inverseBind; m.nodes = nodes; m.clips = imported; m.emissive = emissive; m.mipmaps = mipmaps; m.lods = lods; m.quads = quads; for (Clip c : imported) m.names.put(c.name, c); return m;
    }
    public static final class Pose {
        /**
         * t, r and s hold the sampled local transforms; oldT, oldR and oldS receive the outgoing
         * clip during a crossfade.
         */
        final Vector3f[] t, s, oldT, oldS;
        final Quaternionf[] r, oldR;
        final Matrix4f[] world, skin;
        /**
         * Per node: 0 unvisited, 1 being resolved, 2 resolved.
         */
        final byte[] resolved;
        public final float[] positions, normals;
        /**
         * Scratch keyframe quaternions written by tracks on every rotation channel.
         */
        final Quaternionf qa=new Quaternionf(), qb=new Quaternionf();
        Pose(int nodes,int joints,int vertices){t=vectors(nodes);s=vectors(nodes);oldT=vectors(nodes);oldS=vectors(nodes);r=rotations(nodes);oldR=rotations(nodes);world=matrices(nodes);skin=matrices(joints);resolved=new byte[nodes];positions=new float[vertices*3];normals=new float[vertices*3];}
        static Vector3f[] vectors(int n){Vector3f[] a=new Vector3f[n];for(int i=0;i<n;i++)a[i]=new Vector3f();return a;} static Quaternionf[] rotations(int n){Quaternionf[] a=new Quaternionf[n];for(int i=0;i<n;i++)a[i]=new Quaternionf();return a;} static Matrix4f[] matrices(int n){Matrix4f[] a=new Matrix4f[n];for(int i=0;i<n;i++)a[i]=new Matrix4f();return a;}
    }
    /**
     * Buffers are sized from this model's node, joint and vertex counts, so a pose fits only
     * models with the same counts.
     */
    public Pose newPose(){return new Pose(nodes.length,jointNodes.length,positions.length/3);}
    /**
     * Snapshot of local transforms, taken with capture after a sample, that sampleFromPose blends
     * away from; copies assume equal node counts.
     */
    public static final class LocalPose { final Vector3f[] t,s; final Quaternionf[] r; LocalPose(int count){t=Pose.vectors(count);s=Pose.vectors(count);r=Pose.rotations(count);} public void capture(Pose pose){for(int i=0;i<t.length;i++){t[i].set(pose.t[i]);s[i].set(pose.s[i]);r[i].set(pose.r[i]);}} public void copyFrom(LocalPose pose){for(int i=0;i<t.length;i++){t[i].set(pose.t[i]);s[i].set(pose.s[i]);r[i].set(pose.r[i]);}} }
    public LocalPose newLocalPose(){return new LocalPose(nodes.length);} public float duration(String name){return names.get(name).duration;}
    /**
     * mix is the weight of the new clip: with mix 0.25 each transform moves 0.75 of the way toward
     * from, while mix 1 or a null from skips blending.
     */
    public void sampleFromPose(String clip,float time,boolean loop,LocalPose from,float mix,Pose pose,boolean inPlace){tracks(clip,time,loop,pose.t,pose.r,pose.s,pose); if(from!=null&&mix<1) for(int i=0;i<nodes.length;i++){pose.t[i].lerp(from.t[i],1-mix);pose.s[i].lerp(from.s[i],1-mix);pose.r[i].slerp(from.r[i],1-mix).normalize();} finish(pose,inPlace);}
    /**
     * Same blend as sampleFromPose, but finish stops after the skin matrices, leaving
     * pose.positions and pose.normals as they were.
     */
    public void sampleSkeletonFromPose(String clip,float time,boolean loop,LocalPose from,float mix,Pose pose,boolean inPlace){tracks(clip,time,loop,pose.t,pose.r,pose.s,pose); if(from!=null&&mix<1) for(int i=0;i<nodes.length;i++){pose.t[i].lerp(from.t[i],1-mix);pose.s[i].lerp(from.s[i],1-mix);pose.r[i].slerp(from.r[i],1-mix).normalize();} finish(pose,inPlace,false);}
    /**
     * Writes rows 0 to 2 of each skin matrix, 12 floats per joint, dropping the constant bottom
     * row; 64 joints need 768 floats or the call throws.
     */
    public void palette(Pose pose,float[] out){if(jointNodes.length*12>out.length)throw new IllegalArgumentException("GPU bone budget exceeded");for(int i=0;i<jointNodes.length;i++){Matrix4f m=pose.skin[i];int o=i*12;out[o]=m.m00();out[o+1]=m.m10();out[o+2]=m.m20();out[o+3]=m.m30();out[o+4]=m.m01();out[o+5]=m.m11();out[o+6]=m.m21();out[o+7]=m.m31();out[o+8]=m.m02();out[o+9]=m.m12();out[o+10]=m.m22();out[o+11]=m.m32();}}
    public boolean hasClip(String name){return names.containsKey(name);}
    /**
     * Every node first resets to its bind transform, so nodes without a channel keep it. Time is
     * clamped at 0, then wrapped by duration when looping or capped at it: duration 2, time 5,
     * looping gives 1. The binary search finds the last key at or before time; with times {0, 1,
     * 2} and time 1.5 it picks keys 1 and 2 with blend 0.5. Before the first key or at the last,
     * blend is 0 and the edge key is used.
     */
    private void tracks(String name,float time,boolean loop,Vector3f[] t,Quaternionf[] r,Vector3f[] s,Pose scratch){for(int i=0;i<nodes.length;i++){Node n=nodes[i];t[i].set(n.translation);s[i].set(n.scale);r[i].set(n.rotation[0],n.rotation[1],n.rotation[2],n.rotation[3]);} Clip clip=names.get(name); if(clip==null)throw new IllegalArgumentException("Unknown animation: "+name); time=Math.max(0,time); time=loop?time%clip.duration:Math.min(time,clip.duration); for(Channel c:clip.channels){int last=c.times.length-1;int lo=0,hi=last;while(lo<hi){int mid=(lo+hi+1)/2;if(c.times[mid]<=time)lo=mid;else hi=mid-1;} int next=Math.min(lo+1,last);int width=c.path.equals("rotation")?4:3;float blend=next==lo||c.step?0:Math.max(0,Math.min(1,(time-c.times[lo])/(c.times[next]-c.times[lo]))); int a=lo*width,b=next*width; if(width==4){scratch.qa.set(c.values[a],c.values[a+1],c.values[a+2],c.values[a+3]);scratch.qb.set(c.values[b],c.values[b+1],c.values[b+2],c.values[b+3]);r[c.node].set(scratch.qa).slerp(scratch.qb,blend).normalize();}else{Vector3f v=c.path.equals("scale")?s[c.node]:t[c.node];v.set(c.values[a]+(c.values[b]-c.values[a])*blend,c.values[a+1]+(c.values[b+1]-c.values[a+1])*blend,c.values[a+2]+(c.values[b+2]-c.values[a+2])*blend);}}}
    /**
     * World is parent world times local, with the parent resolved first; the in-progress mark
     * makes a parent chain that loops back throw instead of recursing forever.
     */
    private void resolve(int i,Pose pose){if(i<0||i>=nodes.length)throw new IllegalArgumentException("Node outside rig"); if(pose.resolved[i]==2)return;if(pose.resolved[i]==1)throw new IllegalArgumentException("Cyclic rig");pose.resolved[i]=1;pose.world[i].translationRotateScale(pose.t[i],pose.r[i],pose.s[i]);int p=nodes[i].parent;if(p>=0){resolve(p,pose);pose.world[p].mul(pose.world[i],pose.world[i]);}pose.resolved[i]=2;}
    public void sample(String clip,float time,boolean loop,String oldClip,float oldTime,boolean oldLoop,float mix,Pose pose){sample(clip,time,loop,oldClip,oldTime,oldLoop,mix,pose,false);}
    /**
     * The old clip lands in the old buffers so the current values survive until blending, which
     * follows the same mix rule as sampleFromPose.
     */
    public void sample(String clip,float time,boolean loop,String oldClip,float oldTime,boolean oldLoop,float mix,Pose pose,boolean inPlace){tracks(clip,time,loop,pose.t,pose.r,pose.s,pose); if(oldClip!=null&&mix<1){tracks(oldClip,oldTime,oldLoop,pose.oldT,pose.oldR,pose.oldS,pose);for(int i=0;i<nodes.length;i++){pose.t[i].lerp(pose.oldT[i],1-mix);pose.s[i].lerp(pose.oldS[i],1-mix);pose.r[i].slerp(pose.oldR[i],1-mix).normalize();}} finish(pose,inPlace);}
    private void finish(Pose pose,boolean inPlace){finish(pose,inPlace,true);}
    /**
     * With inPlace, root joints (those whose parent is not a joint) keep their bind x and z
     * translation, removing horizontal motion but keeping vertical. resolved is cleared first
     * because resolve skips nodes marked done by an earlier sample. Each skin matrix is the
     * joint's world matrix times its inverse bind. Without skinVertices only the matrices change.
     */
    private void finish(Pose pose,boolean inPlace,boolean skinVertices){if(inPlace)for(int joint:jointNodes){boolean parentIsJoint=false;for(int other:jointNodes)if(nodes[joint].parent==other){parentIsJoint=true;break;}if(!parentIsJoint){pose.t[joint].x=nodes[joint].translation[0];pose.t[joint].z=nodes[joint].translation[2];}}Arrays.fill(pose.resolved,(byte)0);for(int i=0;i<nodes.length;i++)resolve(i,pose);for(int i=0;i<jointNodes.length;i++)pose.skin[i].set(inverseBind[i]).mulLocal(pose.world[jointNodes[i]]);if(!skinVertices)return;skin(pose.skin,influences,positions,normals,weights,joints,pose.positions,pose.normals,0,positions.length/3);}
    /* Pairs triangles that share an edge into quad records of four indices {a, b, c, d}.
     * A triangle without a partner is stored with its last vertex repeated. */
    public static int[] pairQuads(int[] tri){int n=tri.length/3;HashMap<Long,Integer>edges=new HashMap<>(n*4);for(int t=n-1;t>=0;t--)for(int k=0;k<3;k++)edges.put(((long)tri[t*3+k]<<32)|(tri[t*3+(k+1)%3]&0xffffffffL),t);boolean[]used=new boolean[n];int[]out=new int[n*4];int q=0;for(int t=0;t<n;t++){if(used[t])continue;used[t]=true;int found=-1,a=0,b=0,c=0,d=0;for(int r=0;r<3&&found<0;r++){a=tri[t*3+r];b=tri[t*3+(r+1)%3];c=tri[t*3+(r+2)%3];Integer u=edges.get(((long)a<<32)|(c&0xffffffffL));if(u!=null&&!used[u])for(int k=0;k<3;k++)if(tri[u*3+k]==a&&tri[u*3+(k+1)%3]==c){d=tri[u*3+(k+2)%3];found=u;break;}}if(found>=0){used[found]=true;out[q]=a;out[q+1]=b;out[q+2]=c;out[q+3]=d;}else{out[q]=tri[t*3];out[q+1]=tri[t*3+1];out[q+2]=tri[t*3+2];out[q+3]=tri[t*3+2];}q+=4;}return Arrays.copyOf(out,q);}
    /** Returns the pose's skinning matrices. */
    public Matrix4f[] skinMatrices(Pose pose){return pose.skin;}
    /**
     * One chunk per 8192 vertices, capped by the common pool's parallelism: 30000 vertices with
     * enough threads give 3 chunks, [0,10000), [10000,20000) and [20000,30000). Bounds use long
     * math so n times c cannot overflow, and ranges never overlap, so threads write disjoint
     * output slots. Under 16384 vertices everything runs on the calling thread.
     */
    public void skin(Matrix4f[] skin, Lod lod, float[] outPositions, float[] outNormals){int n=lod.vertices();int chunks=Math.min(Math.max(1,n/SKIN_CHUNK),Math.max(1,ForkJoinPool.getCommonPoolParallelism()));if(chunks<=1){skin(skin,influences,lod.positions,lod.normals,lod.weights,lod.joints,outPositions,outNormals,0,n);return;}IntStream.range(0,chunks).parallel().forEach(c->skin(skin,influences,lod.positions,lod.normals,lod.weights,lod.joints,outPositions,outNormals,(int)((long)n*c/chunks),(int)((long)n*(c+1)/chunks)));}
    /**
     * Sums each non-zero influence's weight times the top three rows of its skin matrix into one
     * matrix (a to i plus tx, ty, tz), then transforms the position. Normals use the cofactor
     * matrix, which equals the determinant times the inverse transpose; multiplying by the
     * determinant's sign instead of dividing keeps direction right for mirrored joints. When the
     * result or the determinant is near zero, the input normal is renormalised instead.
     */
    private static void skin(Matrix4f[]skin,int influences,float[]positions,float[]normals,float[]weights,int[]joints,float[]outPositions,float[]outNormals,int from,int to){for(int v=from;v<to;v++){float a=0,b=0,c=0,d=0,e=0,f=0,g=0,h=0,i=0,tx=0,ty=0,tz=0;for(int k=0;k<influences;k++){float w=weights[v*influences+k];if(w!=0){Matrix4f m=skin[joints[v*influences+k]];a+=w*m.m00();b+=w*m.m10();c+=w*m.m20();tx+=w*m.m30();d+=w*m.m01();e+=w*m.m11();f+=w*m.m21();ty+=w*m.m31();g+=w*m.m02();h+=w*m.m12();i+=w*m.m22();tz+=w*m.m32();}}int o=v*3;float x=positions[o],y=positions[o+1],z=positions[o+2];outPositions[o]=a*x+b*y+c*z+tx;outPositions[o+1]=d*x+e*y+f*z+ty;outPositions[o+2]=g*x+h*y+i*z+tz;float ca=e*i-f*h,cb=f*g-d*i,cc=d*h-e*g,det=a*ca+b*cb+c*cc;x=normals[o];y=normals[o+1];z=normals[o+2];float nx=ca*x+cb*y+cc*z,ny=(c*h-b*i)*x+(a*i-c*g)*y+(b*g-a*h)*z,nz=(b*f-c*e)*x+(c*d-a*f)*y+(a*e-b*d)*z,length=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);if(length<1.0E-12f||Math.abs(det)<1.0E-12f){nx=x;ny=y;nz=z;length=(float)Math.sqrt(x*x+y*y+z*z);}float sign=det<0?-1:1;outNormals[o]=sign*nx/length;outNormals[o+1]=sign*ny/length;outNormals[o+2]=sign*nz/length;}}
}
