/*
 * Checks the normalising rules of the RecorderParameters and ExportConfig builders, and the keyed
 * registry of EntityGeneratorProtocol. The builders are checked by what their getters return after
 * build(). The registry test registers an anonymous generator under one key and expects a second
 * registration of that key to be refused. It then checks a lookup through the key and removes the
 * entry again.
 */
package com.zenvelor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.editor.ExportConfig;
import com.zenvelor.recorder.RecorderParameters;

import org.junit.Test;

/**
 * Rules of the recorder and export settings and of the generator registry.
 */
public class ConfigRulesTest {

    @Test
    public void recorderParametersAcceptTwoPixelFormats() {
        // Format 21 is kept as given, while 17 comes back as 43.
        assertEquals(21, new RecorderParameters.Builder().setInputPixelFormat(21).build().getInputPixelFormat());
        assertEquals(43, new RecorderParameters.Builder().setInputPixelFormat(17).build().getInputPixelFormat());
        // effects need rendered textures, format 43
        RecorderParameters withEffects = new RecorderParameters.Builder().setInputPixelFormat(21).setUseEffect(true).build();
        // With effects on, even the accepted format 21 is replaced by 43.
        assertEquals(43, withEffects.getInputPixelFormat());
        assertTrue(withEffects.isUseEffect());
    }

    @Test
    public void exportSizesAreAlignedTo16() {
        // Both sides are rounded up to a multiple of 16: 540/16 = 33.75, so 34 × 16 = 544, and
        // 961/16 ≈ 60.06, so 61 × 16 = 976.
        ExportConfig config = new ExportConfig.Builder().setWidth(540).setHeight(961).build();
        assertEquals(544, config.getWidth());
        assertEquals(976, config.getHeight());
        assertFalse(config.isAdaptiveResolution());
        // A size of 0 × 0 switches adaptive resolution on, while an explicit size leaves it off.
        ExportConfig source = new ExportConfig.Builder().setWidth(0).setHeight(0).build();
        assertTrue(source.isAdaptiveResolution());
    }

    @Test
    public void aGeneratorKeyIsRegisteredOnce() throws Exception {
        EntityGeneratorProtocol.EntityGenerator generator = new EntityGeneratorProtocol.EntityGenerator() {
            @Override
            public <ENTITY> ENTITY generateEntity(Object... params) {
                // The returned value lets the lookup below prove that generateEntity reached this
                // generator.
                return (ENTITY) "made";
            }

            @Override
            public <RESULT> RESULT invokeStaticMethod(String name, Object[] params) {
                return null;
            }
        };
        // The registry is static and shared, so the key is the test's class name and is
        // unregistered at the end.
        EntityGeneratorProtocol.registerGenerator("ConfigRulesTest", generator);
        try {
            EntityGeneratorProtocol.registerGenerator("ConfigRulesTest", generator);
            fail();
        } catch (CodeMessageException e) {
            // The refused duplicate is reported as a CodeMessageException carrying code 257.
            assertEquals(257, e.getCode());
        }
        assertEquals("made", EntityGeneratorProtocol.generateEntity("ConfigRulesTest"));
        EntityGeneratorProtocol.unregisterGenerator("ConfigRulesTest");
        // After unregistering, a lookup by the key gives null instead of throwing.
        assertEquals(null, EntityGeneratorProtocol.generateEntity("ConfigRulesTest"));
    }
}
