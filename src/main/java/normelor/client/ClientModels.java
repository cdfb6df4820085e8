/*
 * Registers the mod's client-side pieces on the Forge mod event bus. It adds the two model reload
 * listeners, and on setup it adds the menu screens and an anvil item property. It also registers
 * the renderers for the bullet entity and four block entities. The nested renderers draw held
 * items or crystals on blocks, or beams between linked blocks. Each reads only the block entity's
 * current state every frame and keeps no state of its own.
 */
package normelor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

import normelor.Content;
import normelor.EntityDeconstructor;
import normelor.MagicalAnvil;
import normelor.NodeLinker;
import normelor.NodeManipulator;
import normelor.Overchanter;
import normelor.Revolver;
import normelor.RevolverBullet;

import tc4revival.content.AuraNodeBlockEntity;

@Mod.EventBusSubscriber(modid="thaumicbases",bus=Mod.EventBusSubscriber.Bus.MOD,value=Dist.CLIENT)
public final class ClientModels
{
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event)
    {
        // Both listeners must be registered here so their meshes load before any revolver or
        // bracelet is rendered; unregistered, the meshes would stay empty.
        event.registerReloadListener(RevolverRenderer.RELOAD);
        event.registerReloadListener(BraceletRenderer.RELOAD);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event)
    {
        // Setup can run off the main thread, so the screen and item-property registrations are
        // queued to run there instead.
        event.enqueueWork(() -> {
            // The menu types are cast to raw MenuType so each factory can cast the generic menu to
            // the class its screen expects.
            MenuScreens.m_96206_((MenuType)Content.OVERCHANTER_MENU.get(),(menu,inventory,title) ->new OverchanterScreen((Overchanter.Menu)menu,inventory,title));
            MenuScreens.m_96206_((MenuType)Content.REVOLVER_MENU.get(),(menu,inventory,title) ->new RevolverScreen((Revolver.Menu)menu,inventory,title));
            // The thaumic and void anvils share one screen class, both built on AnvilMenu.
            MenuScreens.m_96206_((MenuType)Content.THAUMIC_ANVIL_MENU.get(),(menu,inventory,title) ->new MagicalAnvilScreen((AnvilMenu)menu,inventory,title));
            MenuScreens.m_96206_((MenuType)Content.VOID_ANVIL_MENU.get(),(menu,inventory,title) ->new MagicalAnvilScreen((AnvilMenu)menu,inventory,title));
            // Both anvil items get the same anvil_damage property, whose value comes from
            // MagicalAnvil.itemDamage for the stack being drawn.
            for(var anvil:List.of("thaumic_anvil","void_anvil"))
                ItemProperties.register(Content.item(anvil),new ResourceLocation("thaumicbases","anvil_damage"),(stack,level,entity,seed) -> MagicalAnvil.itemDamage(stack));
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event)
    {
        // The bullet renderer adds no geometry of its own; it only names the block atlas as its
        // texture.
        event.registerEntityRenderer(Content.REVOLVER_BULLET.get(),context ->new EntityRenderer<>(context) {
            @Override
            public ResourceLocation m_5478_(RevolverBullet bullet)
            {
                return TextureAtlas.f_118259_;
            }
        });
        event.registerBlockEntityRenderer(Content.OVERCHANTER.get(),context ->new BlockEntityRenderer<>()
        {
            @Override
            public void m_6922_(Overchanter tile,float partial,PoseStack pose,MultiBufferSource buffers,int light,int overlay)
            {
                // An empty slot 0 draws nothing.
                if(tile.m_8020_(0).m_41619_())
                    return;
                pose.m_85836_();
                // The stored item is laid flat 0.77 above the block base by the 90 degree turn
                // about X, then spun 30 degrees about Z and scaled to 0.7.
                pose.m_85837_(0.5,0.77,0.5);
                pose.m_252781_(Axis.f_252529_.m_252977_(90F));
                pose.m_252781_(Axis.f_252403_.m_252977_(30F));
                pose.m_85841_(0.7F,0.7F,0.7F);
                Minecraft.m_91087_().m_91291_().m_269128_(tile.m_8020_(0),ItemDisplayContext.FIXED,light,overlay,pose,buffers,tile.m_58904_(),0);
                pose.m_85849_();
            }
        });
        event.registerBlockEntityRenderer(Content.MANIPULATOR.get(),context ->new ManipulatorRenderer());
        event.registerBlockEntityRenderer(Content.LINKER.get(),context ->new LinkRenderer());
        event.registerBlockEntityRenderer(Content.DECONSTRUCTOR.get(),context ->new DeconstructorRenderer());
    }

    private static final class DeconstructorRenderer implements BlockEntityRenderer<EntityDeconstructor>
    {
        @Override
        public void m_6922_(EntityDeconstructor entity,float tick,PoseStack poses,MultiBufferSource buffers,int light,int overlay)
        {
            // One bit per crystal slot, placed on a ring around the block centre
            for(int i=0;i<6;i++)
                if((entity.crystals() & (1<<i))!=0)
                {
                    // Six slots spaced 60 degrees apart at radius 0.38. For example, with crystals
                    // 0b000101, slots 0 and 2 draw; slot 2 at 120 degrees lands at
                    // x=0.5-0.19=0.31, z=0.5+0.329≈0.83.
                    double angle=i*Math.PI/3.0;
                    poses.m_85836_();
                    poses.m_85837_(0.5+Math.cos(angle)*0.38,0.17,0.5+Math.sin(angle)*0.38);
                    poses.m_85841_(0.12F,0.12F,0.12F);
                    // The slot index is passed as the seed, and a fixed light value is used
                    // instead of the block's light.
                    Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack(Content.item(Content.CRYSTALS.get(i))),ItemDisplayContext.FIXED,15728880,overlay,poses,buffers,entity.m_58904_(),i);
                    poses.m_85849_();
                }
        }
    }

    private static final class LinkRenderer implements BlockEntityRenderer<NodeLinker>
    {
        @Override
        public void m_6922_(NodeLinker entity,float tick,PoseStack poses,MultiBufferSource buffers,int light,int overlay)
        {
            var donor=entity.donor();
            var level=entity.m_58904_();
            // The beam is drawn only from the receiving side. That needs a loaded donor position
            // holding a NodeLinker that itself has no donor, with an aura node block entity
            // directly below both linkers; otherwise nothing is drawn.
            if(donor==null || level==null || !level.m_46805_(donor) || !(level.m_7702_(donor) instanceof NodeLinker other)
                || other.donor()!=null || !(level.m_7702_(donor.m_7495_()) instanceof AuraNodeBlockEntity)
                || !(level.m_7702_(entity.m_58899_().m_7495_()) instanceof AuraNodeBlockEntity))
                return;
            // The donor's position relative to this block, so the donor end can be given in this
            // block's local coordinates. For example, a donor three blocks east gives (3,0,0), and
            // the top beam runs from (0.5,0.825,0.5) to (3.5,0.825,0.5).
            var offset=donor.m_121996_(entity.m_58899_());
            var vertices=buffers.m_6299_(RenderType.m_110504_());
            line(vertices,poses,0.5F,0.825F,0.5F,offset.m_123341_()+0.5F,offset.m_123342_()+0.825F,offset.m_123343_()+0.5F);
            // The two vertical beams run from half a block below each linker, inside the node
            // block, up to the 0.825 height of the top beam.
            line(vertices,poses,0.5F,-0.5F,0.5F,0.5F,0.825F,0.5F);
            line(vertices,poses,offset.m_123341_()+0.5F,offset.m_123342_()-0.5F,offset.m_123343_()+0.5F,offset.m_123341_()+0.5F,offset.m_123342_()+0.825F,offset.m_123343_()+0.5F);
        }

        private static void line(VertexConsumer vertices,PoseStack poses,float x,float y,float z,float endX,float endY,float endZ)
        {
            // The unit direction from start to end is written as both vertices' normal.
            var normal=new Vector3f(endX-x,endY-y,endZ-z).normalize();
            var pose=poses.m_85850_();
            vertices.m_252986_(pose.m_252922_(),x,y,z)
                .m_6122_(230,210,255,220)
                .m_252939_(pose.m_252943_(),normal.x,normal.y,normal.z)
                .m_5752_();
            vertices.m_252986_(pose.m_252922_(),endX,endY,endZ)
                .m_6122_(230,210,255,220)
                .m_252939_(pose.m_252943_(),normal.x,normal.y,normal.z)
                .m_5752_();
        }
    }

    private static final class ManipulatorRenderer implements BlockEntityRenderer<NodeManipulator>
    {
        @Override
        public void m_6922_(NodeManipulator entity,float partialTick,PoseStack poses,MultiBufferSource buffers,int light,int overlay)
        {
            // An empty mode means no focus is shown; otherwise the mode string picks the item
            // named node_focus_ followed by that mode.
            if(entity.mode().isEmpty())
                return;
            poses.m_85836_();
            poses.m_85837_(0.5,0.5,0.5);
            // The focus floats at the block centre at 0.4 scale.
            poses.m_85841_(0.4F,0.4F,0.4F);
            Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack(Content.item("node_focus_"+entity.mode())),ItemDisplayContext.FIXED,light,overlay,poses,buffers,entity.m_58904_(),0);
            poses.m_85849_();
        }
    }

    /**
     * Only the static event handlers are used, so no instance is ever made.
     */
    private ClientModels()
    {
    }
}
