// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: only what Inkwright uses; not the real class.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** Turns values of A into a data format and back. */
public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encode(value, ops, ops.empty());
    }

    /** A codec from two plain functions (host-internal helper for the primitive codecs). */
    static <A> Codec<A> primitive(String name, PrimitiveDecoder<A> decoder, PrimitiveEncoder<A> encoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix argument is ignored here and the value is returned alone; the real
                // primitive codecs merge the value into the prefix, which fails when the prefix is
                // not empty.
                return DataResult.success(encoder.encode(ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    interface PrimitiveDecoder<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    interface PrimitiveEncoder<A> {
        <T> T encode(DynamicOps<T> ops, A value);
    }

    Codec<Boolean> BOOL = primitive("Bool", new PrimitiveDecoder<>() {
        public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T in) {
            return ops.getBooleanValue(in);
        }
    }, new PrimitiveEncoder<>() {
        public <T> T encode(DynamicOps<T> ops, Boolean v) {
            return ops.createBoolean(v);
        }
    });
    Codec<Integer> INT = primitive("Int", new PrimitiveDecoder<>() {
        public <T> DataResult<Integer> decode(DynamicOps<T> ops, T in) {
            return ops.getNumberValue(in).map(Number::intValue);
        }
    }, new PrimitiveEncoder<>() {
        public <T> T encode(DynamicOps<T> ops, Integer v) {
            return ops.createNumeric(v);
        }
    });
    Codec<Long> LONG = primitive("Long", new PrimitiveDecoder<>() {
        public <T> DataResult<Long> decode(DynamicOps<T> ops, T in) {
            return ops.getNumberValue(in).map(Number::longValue);
        }
    }, new PrimitiveEncoder<>() {
        public <T> T encode(DynamicOps<T> ops, Long v) {
            return ops.createNumeric(v);
        }
    });
    Codec<Float> FLOAT = primitive("Float", new PrimitiveDecoder<>() {
        public <T> DataResult<Float> decode(DynamicOps<T> ops, T in) {
            return ops.getNumberValue(in).map(Number::floatValue);
        }
    }, new PrimitiveEncoder<>() {
        public <T> T encode(DynamicOps<T> ops, Float v) {
            return ops.createNumeric(v);
        }
    });
    Codec<Double> DOUBLE = primitive("Double", new PrimitiveDecoder<>() {
        public <T> DataResult<Double> decode(DynamicOps<T> ops, T in) {
            return ops.getNumberValue(in).map(Number::doubleValue);
        }
    }, new PrimitiveEncoder<>() {
        public <T> T encode(DynamicOps<T> ops, Double v) {
            return ops.createNumeric(v);
        }
    });
    Codec<String> STRING = primitive("String", new PrimitiveDecoder<>() {
        public <T> DataResult<String> decode(DynamicOps<T> ops, T in) {
            return ops.getStringValue(in);
        }
    }, new PrimitiveEncoder<>() {
        public <T> T encode(DynamicOps<T> ops, String v) {
            return ops.createString(v);
        }
    });

    static Codec<Integer> intRange(int min, int max) {
        return INT.flatXmap(v -> check(v, min, max), v -> check(v, min, max));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.flatXmap(v -> check(v, min, max), v -> check(v, min, max));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.flatXmap(v -> check(v, min, max), v -> check(v, min, max));
    }

    private static <N extends Number & Comparable<N>> DataResult<N> check(N v, N min, N max) {
        return v.compareTo(min) >= 0 && v.compareTo(max) <= 0
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T item : items) {
                        DataResult<Pair<A, T>> r = self.decode(ops, item);
                        Optional<Pair<A, T>> ok = r.result();
                        // Decoding stops at the first element that fails and returns only that
                        // error; the real list codec keeps going and returns the elements it could
                        // decode as a partial result.
                        if (ok.isEmpty()) return DataResult.error(() -> r.errorMessage().orElse("bad list element"));
                        out.add(ok.get().getFirst());
                    }
                    return DataResult.success(Pair.of(List.copyOf(out), ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    // The first element that fails to encode ends the list with that error.
                    if (!r.isSuccess()) return r;
                    out.add(r.result().orElseGet(ops::empty));
                }
                // The prefix is ignored; the real list codec merges the new list into the prefix.
                return DataResult.success(ops.createList(out));
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, true, null).xmap(Optional::ofNullable, o -> o.orElse(null));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }
}
