/*
 * Supplies the store service used by the example activity; it adds no pre-installed filter packs
 * of its own.
 */
package com.welrovik.ultralabtools.example;

import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.services.BaseImageService;

import java.util.ArrayList;
import java.util.List;

/**
 * Example caller's image service: the library's store and downloads, with no pre-installed packs
 * beyond the asset ones.
 */
public class ExampleImageService extends BaseImageService {

    @Override
    protected List<FiltersPackModel> getPreInstalledFilters() {
        // A new empty list on each call, so a caller that adds to it changes nothing shared.
        return new ArrayList<>();
    }
}
