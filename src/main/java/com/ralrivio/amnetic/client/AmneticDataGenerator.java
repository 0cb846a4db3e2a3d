/*
 * Serves as the Fabric data-generation entrypoint, creating a single pack for generated data.
 */
package com.ralrivio.amnetic.client;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

public class AmneticDataGenerator implements DataGeneratorEntrypoint {

    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // The returned pack is not kept, so no providers are added to it.
        fabricDataGenerator.createPack();
    }
}
