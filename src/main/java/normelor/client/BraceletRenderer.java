/*
 * Draws the bracelet item from an OBJ mesh that is kept in a static field and replaced on each
 * resource reload. The reload listener reads the model in its prepare step and stores the result
 * in its apply step. Every render call then reads whatever mesh is current. If reading fails, an
 * empty mesh is stored, so the bracelet body draws nothing while any attached focus is still
 * drawn.
 */
package normelor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import normelor.Bracelet;
import normelor.resources.ObjMesh;

import tc4revival.content.WandFocusItem;

public final class BraceletRenderer extends BlockEntityWithoutLevelRenderer
{
    private static final ResourceLocation MODEL=new ResourceLocation("thaumicbases","models/bracelet/bracelet.obj");
    /**
     * Starts empty, so rendering before the first reload emits no triangles; volatile so the
     * render thread sees the mesh the reload listener assigns.
     */
    private static volatile ObjMesh mesh=new ObjMesh(Map.of());
    /**
     * Created lazily by instance() on first call and reused for every later call.
     */
    private static BraceletRenderer instance;

    public static BraceletRenderer instance()
    {
        if(instance==null)
            instance=new BraceletRenderer();
        return instance;
    }

    private BraceletRenderer()
    {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    public static final SimplePreparableReloadListener<ObjMesh> RELOAD=new SimplePreparableReloadListener<>()
    {
        @Override
        protected ObjMesh m_5944_(ResourceManager manager,ProfilerFiller profiler)
        {
            try
            {
                // Try-with-resources closes the reader whether parsing succeeds or throws.
                try(var reader=manager.m_215597_(MODEL))
                {
                    return ObjMesh.read(reader);
                }
            }
            catch(IOException exception)
            {
                // Any IOException while opening or parsing falls back to an empty mesh instead of
                // aborting the reload.
                LogUtils.getLogger().error("Cannot load external Thaumic Bases bracelet model",exception);
                return new ObjMesh(Map.of());
            }
        }

        @Override
        protected void m_5787_(ObjMesh value,ResourceManager manager,ProfilerFiller profiler)
        {
            // Runs after preparation finishes, replacing the mesh in one assignment so a render
            // never sees a half-built model.
            mesh=value;
        }
    };

    @Override
    public void m_108829_(ItemStack stack,ItemDisplayContext context,PoseStack pose,MultiBufferSource buffers,int light,int overlay)
    {
        pose.m_85836_();
        // The item is centred at 0.5,0.5,0.5 before rotating, so the 15 and -20 degree tilts turn
        // it about its middle, then it is shrunk to 0.085 of mesh units.
        pose.m_85837_(0.5,0.5,0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(15F));
        pose.m_252781_(Axis.f_252436_.m_252977_(-20F));
        pose.m_85841_(0.085F,0.085F,0.085F);
        // Assumes this renderer is attached only to Bracelet items; any other item throws
        // ClassCastException here.
        var wand=(Bracelet)stack.m_41720_();
        var output=buffers.m_6299_(RenderType.m_110458_(new ResourceLocation(wand.texture())));
        // Each triangle is emitted as a quad with its last vertex repeated
        for(var group:mesh.groups().values())
            for(var face:group)
            {
                vertex(output,pose,face.a(),light,overlay);
                vertex(output,pose,face.b(),light,overlay);
                vertex(output,pose,face.c(),light,overlay);
                vertex(output,pose,face.c(),light,overlay);
            }
        // The bracelet transform is discarded here so the focus below is placed in plain item
        // space, free of the mesh's tilt and 0.085 scale.
        pose.m_85849_();

        var focus=WandFocusItem.attached(stack);
        if(!focus.m_41619_())
        {
            pose.m_85836_();
            // The focus sits 0.2 above the centre at 0.3 scale; an empty focus stack skips this
            // block entirely.
            pose.m_85837_(0.5,0.7,0.5);
            pose.m_85841_(0.3F,0.3F,0.3F);
            Minecraft.m_91087_().m_91291_().m_269128_(focus,ItemDisplayContext.FIXED,light,overlay,pose,buffers,Minecraft.m_91087_().f_91073_,0);
            pose.m_85849_();
        }
    }

    private static void vertex(VertexConsumer output,PoseStack pose,ObjMesh.Vertex vertex,int light,int overlay)
    {
        var p=vertex.position();
        var normal=vertex.normal();
        var uv=vertex.uv();
        // Colour is opaque white so the texture shows unchanged; the position goes through the
        // current pose matrix and the normal through its normal matrix.
        output.m_252986_(pose.m_85850_().m_252922_(),p.x(),p.y(),p.z())
            .m_6122_(255,255,255,255)
            .m_7421_(uv.u(),uv.v())
            .m_86008_(overlay)
            .m_85969_(light)
            .m_252939_(pose.m_85850_().m_252943_(),normal.x(),normal.y(),normal.z())
            .m_5752_();
    }
}
