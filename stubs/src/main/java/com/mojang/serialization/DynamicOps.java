// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: only what Inkwright uses; not the real class.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** One data format (JSON, NBT...) seen through a few plain operations. Maps are keyed by strings here. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    T createBoolean(boolean b);

    T createString(String s);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
