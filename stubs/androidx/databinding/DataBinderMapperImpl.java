// Stand-in for the mapper the data-binding generator writes into androidx.databinding for the app
// (the generator and its runtime are served by no registry here). It merges the app's mapper, named
// by class the way the runtime names feature mappers, with the mappers that one depends on.
package androidx.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DataBinderMapperImpl extends DataBinderMapper {
    private static final String APP_MAPPER = "com.ixtavik.bjcast.DataBinderMapperImpl";

    private final List<DataBinderMapper> mappers = new ArrayList<>();
    private final Set<Class<? extends DataBinderMapper>> existing = new HashSet<>();
    private boolean loaded;

    /**
     * The app's mapper is loaded on first use, and its dependencies after it.
     */
    private synchronized List<DataBinderMapper> mappers() {
        if (!loaded) {
            // Unlike the generated mapper, which adds the app's mapper in its constructor, this
            // loads it on first call; a failed load throws once, and then no mapper is found.
            loaded = true;
            try {
                addMapper((DataBinderMapper) Class.forName(APP_MAPPER).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("unable to load " + APP_MAPPER, e);
            }
        }
        return mappers;
    }

    private void addMapper(DataBinderMapper mapper) {
        if (existing.add(mapper.getClass())) {
            mappers.add(mapper);
            for (DataBinderMapper dependency : mapper.collectDependencies()) {
                addMapper(dependency);
            }
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding result = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding result = mapper.getDataBinder(bindingComponent, views, layoutId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        for (DataBinderMapper mapper : mappers()) {
            int result = mapper.getLayoutId(tag);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        for (DataBinderMapper mapper : mappers()) {
            String result = mapper.convertBrIdToString(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
