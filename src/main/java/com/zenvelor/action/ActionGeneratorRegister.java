/*
 * Fills EntityGeneratorProtocol with a generator for each action type this package provides, plus
 * one for LinearInterpolator. Each call pairs a type name string with a new generator instance
 * taken from that type's nested factory class. register is static and keeps no state of its own,
 * so whatever it adds lives only in EntityGeneratorProtocol.
 */
package com.zenvelor.action;

import com.zenvelor.action.effect.BeautyAction;
import com.zenvelor.action.effect.BlendAction;
import com.zenvelor.action.effect.BlurAction;
import com.zenvelor.action.effect.ColorMaskAction;
import com.zenvelor.action.effect.GifMaskAction;
import com.zenvelor.action.effect.GrayAction;
import com.zenvelor.action.effect.HSVAction;
import com.zenvelor.action.effect.InvertAction;
import com.zenvelor.action.effect.LayoutAction;
import com.zenvelor.action.effect.MonoChromeAction;
import com.zenvelor.action.effect.RGBAction;
import com.zenvelor.action.effect.RenderbufferAction;
import com.zenvelor.action.effect.SimpleEnhanceAction;
import com.zenvelor.action.effect.StencilAction;
import com.zenvelor.action.effect.StripeAction;
import com.zenvelor.action.effect.TimeSpaceAction;
import com.zenvelor.action.effect.WatermarkAction;
import com.zenvelor.action.face.FaceDistortionAction;
import com.zenvelor.action.filter.ClassicalAction;
import com.zenvelor.action.filter.ClearanceAction;
import com.zenvelor.action.filter.ElegantAction;
import com.zenvelor.action.filter.FantasyAction;
import com.zenvelor.action.filter.FashionAction;
import com.zenvelor.action.filter.GradientAction;
import com.zenvelor.action.filter.SunshineAction;
import com.zenvelor.action.filter.WarmAction;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IUnProguard;

/**
 * Implements IUnProguard alongside the static register entry point. The class holds no fields, so
 * each call to register builds fresh generator instances.
 */
public class ActionGeneratorRegister implements IUnProguard {
    public static void register() {
        // All registrations share one try block. An exception from any call skips every
        // registration after it, and the exception is only printed, so register returns normally
        // with a partly filled registry.
        try {
            // Each key string matches the simple name of the class whose nested generator is
            // registered, for example "GrayAction" with GrayAction.GrayActionGenerator.
            EntityGeneratorProtocol.registerGenerator("OpenGLAction", new OpenGLAction.OpenGLActionGenerator());
            EntityGeneratorProtocol.registerGenerator("FaceDistortionAction", new FaceDistortionAction.FaceDistortionGenerator());
            EntityGeneratorProtocol.registerGenerator("LayoutAction", new LayoutAction.LayoutEntityGenerator());
            EntityGeneratorProtocol.registerGenerator("GrayAction", new GrayAction.GrayActionGenerator());
            EntityGeneratorProtocol.registerGenerator("HSVAction", new HSVAction.HSVActionGenerator());
            EntityGeneratorProtocol.registerGenerator("RGBAction", new RGBAction.RGBEntityGenerator());
            // The nested factory class names vary (Generator, Factory, EntityFactory,
            // EntityGenerator), but each one is registered through the same registerGenerator
            // call.
            EntityGeneratorProtocol.registerGenerator("BlurAction", new BlurAction.BlurActionFactory());
            EntityGeneratorProtocol.registerGenerator("BlendAction", new BlendAction.BlendActionFactory());
            EntityGeneratorProtocol.registerGenerator("BeautyAction", new BeautyAction.BeautyActionFactory());
            EntityGeneratorProtocol.registerGenerator("InvertAction", new InvertAction.InvertActionGenerator());
            EntityGeneratorProtocol.registerGenerator("StripeAction", new StripeAction.Factory());
            EntityGeneratorProtocol.registerGenerator("StencilAction", new StencilAction.Factory());
            EntityGeneratorProtocol.registerGenerator("RenderbufferAction", new RenderbufferAction.Factory());
            EntityGeneratorProtocol.registerGenerator("TimeSpaceAction", new TimeSpaceAction.EntityFactory());
            EntityGeneratorProtocol.registerGenerator("ColorMaskAction", new ColorMaskAction.ColorMaskActionGenerator());
            EntityGeneratorProtocol.registerGenerator("WatermarkAction", new WatermarkAction.EntityFactory());
            EntityGeneratorProtocol.registerGenerator("GifMaskAction", new GifMaskAction.GifMaskActionGenerator());
            EntityGeneratorProtocol.registerGenerator("SimpleEnhanceAction", new SimpleEnhanceAction.Factory());
            EntityGeneratorProtocol.registerGenerator("MonoChromeAction", new MonoChromeAction.MonoChromeEntityGenerator());
            EntityGeneratorProtocol.registerGenerator("GradientAction", new GradientAction.GradientActionGenerator());
            EntityGeneratorProtocol.registerGenerator("SunshineAction", new SunshineAction.SunshineActionGenerator());
            EntityGeneratorProtocol.registerGenerator("WarmAction", new WarmAction.WarmActionGenerator());
            EntityGeneratorProtocol.registerGenerator("ElegantAction", new ElegantAction.ElegantGenerator());
            EntityGeneratorProtocol.registerGenerator("ClearanceAction", new ClearanceAction.ClearanceGenerator());
            EntityGeneratorProtocol.registerGenerator("FashionAction", new FashionAction.FashionActionGenerator());
            EntityGeneratorProtocol.registerGenerator("FantasyAction", new FantasyAction.FantasyGenerator());
            EntityGeneratorProtocol.registerGenerator("ClassicalAction", new ClassicalAction.ClassicalGenerator());
            // LinearInterpolator is the only entry whose key does not end in "Action". Its
            // generator still goes into the same registry as the actions.
            EntityGeneratorProtocol.registerGenerator("LinearInterpolator", new LinearInterpolator.LinearInterpolatorGenerator());
        } catch (Exception e) {
            // The printed stack trace is the only sign of a failed registration, because nothing
            // is rethrown or returned.
            e.printStackTrace();
        }
    }

}
