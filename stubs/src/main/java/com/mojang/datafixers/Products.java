// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.Products: only what Inkwright uses; not the real class.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import java.util.ArrayList;
import java.util.List;

/** Groups of parts (record fields) waiting for the function that joins them. */
public interface Products {

    /**
     * Holds its parts in an untyped list and offers no t1() accessor, unlike DataFixerUpper's P1,
     * which exposes its part through t1().
     */
    final class P1<F extends K1, T1> {
        private final List<App<F, ?>> parts;

        public P1(App<F, T1> t1) {
            this(List.of(t1));
        }

        private P1(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, java.util.function.Function<T1, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0)));
        }

        public <T2> P2<F, T1, T2> and(App<F, T2> t2) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t2);
            return new P2<>(List.copyOf(all));
        }

        public <T2, T3> P3<F, T1, T2, T3> and(P2<F, T2, T3> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P3<>(List.copyOf(all));
        }

        public <T2, T3, T4> P4<F, T1, T2, T3, T4> and(P3<F, T2, T3, T4> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P4<>(List.copyOf(all));
        }

        public <T2, T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P4<F, T2, T3, T4, T5> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P5<>(List.copyOf(all));
        }

        public <T2, T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P5<F, T2, T3, T4, T5, T6> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P6<>(List.copyOf(all));
        }

        public <T2, T3, T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P6<F, T2, T3, T4, T5, T6, T7> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P7<>(List.copyOf(all));
        }

        public <T2, T3, T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P7<F, T2, T3, T4, T5, T6, T7, T8> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P8<>(List.copyOf(all));
        }

        public <T2, T3, T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P8<F, T2, T3, T4, T5, T6, T7, T8, T9> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P9<>(List.copyOf(all));
        }
    }

    final class P2<F extends K1, T1, T2> {
        private final List<App<F, ?>> parts;

        public P2(App<F, T1> t1, App<F, T2> t2) {
            this(List.of(t1, t2));
        }

        private P2(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, java.util.function.BiFunction<T1, T2, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1)));
        }

        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t3);
            return new P3<>(List.copyOf(all));
        }

        public <T3, T4> P4<F, T1, T2, T3, T4> and(P2<F, T3, T4> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P4<>(List.copyOf(all));
        }

        public <T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P3<F, T3, T4, T5> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P5<>(List.copyOf(all));
        }

        public <T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P4<F, T3, T4, T5, T6> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P6<>(List.copyOf(all));
        }

        public <T3, T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P5<F, T3, T4, T5, T6, T7> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P7<>(List.copyOf(all));
        }

        public <T3, T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P6<F, T3, T4, T5, T6, T7, T8> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P8<>(List.copyOf(all));
        }

        public <T3, T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P7<F, T3, T4, T5, T6, T7, T8, T9> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P9<>(List.copyOf(all));
        }
    }

    final class P3<F extends K1, T1, T2, T3> {
        private final List<App<F, ?>> parts;

        public P3(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
            this(List.of(t1, t2, t3));
        }

        private P3(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2)));
        }

        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t4) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t4);
            return new P4<>(List.copyOf(all));
        }

        public <T4, T5> P5<F, T1, T2, T3, T4, T5> and(P2<F, T4, T5> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P5<>(List.copyOf(all));
        }

        public <T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P3<F, T4, T5, T6> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P6<>(List.copyOf(all));
        }

        public <T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P4<F, T4, T5, T6, T7> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P7<>(List.copyOf(all));
        }

        public <T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P5<F, T4, T5, T6, T7, T8> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P8<>(List.copyOf(all));
        }

        public <T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P6<F, T4, T5, T6, T7, T8, T9> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P9<>(List.copyOf(all));
        }
    }

    final class P4<F extends K1, T1, T2, T3, T4> {
        private final List<App<F, ?>> parts;

        public P4(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4) {
            this(List.of(t1, t2, t3, t4));
        }

        private P4(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function4<T1, T2, T3, T4, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3)));
        }

        public <T5> P5<F, T1, T2, T3, T4, T5> and(App<F, T5> t5) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t5);
            return new P5<>(List.copyOf(all));
        }

        public <T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P2<F, T5, T6> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P6<>(List.copyOf(all));
        }

        public <T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P3<F, T5, T6, T7> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P7<>(List.copyOf(all));
        }

        public <T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P4<F, T5, T6, T7, T8> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P8<>(List.copyOf(all));
        }

        public <T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P5<F, T5, T6, T7, T8, T9> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P9<>(List.copyOf(all));
        }
    }

    final class P5<F extends K1, T1, T2, T3, T4, T5> {
        private final List<App<F, ?>> parts;

        public P5(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
            this(List.of(t1, t2, t3, t4, t5));
        }

        private P5(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4)));
        }

        public <T6> P6<F, T1, T2, T3, T4, T5, T6> and(App<F, T6> t6) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t6);
            return new P6<>(List.copyOf(all));
        }

        public <T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P2<F, T6, T7> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P7<>(List.copyOf(all));
        }

        public <T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P3<F, T6, T7, T8> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P8<>(List.copyOf(all));
        }

        public <T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P4<F, T6, T7, T8, T9> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P9<>(List.copyOf(all));
        }
    }

    final class P6<F extends K1, T1, T2, T3, T4, T5, T6> {
        private final List<App<F, ?>> parts;

        public P6(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6) {
            this(List.of(t1, t2, t3, t4, t5, t6));
        }

        private P6(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function6<T1, T2, T3, T4, T5, T6, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5)));
        }

        public <T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(App<F, T7> t7) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t7);
            return new P7<>(List.copyOf(all));
        }

        public <T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P2<F, T7, T8> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P8<>(List.copyOf(all));
        }

        public <T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P3<F, T7, T8, T9> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P9<>(List.copyOf(all));
        }
    }

    final class P7<F extends K1, T1, T2, T3, T4, T5, T6, T7> {
        private final List<App<F, ?>> parts;

        public P7(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7));
        }

        private P7(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5), (T7) v.get(6)));
        }

        public <T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(App<F, T8> t8) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t8);
            return new P8<>(List.copyOf(all));
        }

        public <T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P2<F, T8, T9> more) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.addAll(more.parts);
            return new P9<>(List.copyOf(all));
        }
    }

    final class P8<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final List<App<F, ?>> parts;

        public P8(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8));
        }

        private P8(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5), (T7) v.get(6), (T8) v.get(7)));
        }

        public <T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(App<F, T9> t9) {
            List<App<F, ?>> all = new ArrayList<>(parts);
            all.add(t9);
            return new P9<>(List.copyOf(all));
        }
    }

    /**
     * P9 is the largest product here and has no and method; DataFixerUpper's products go on to
     * P16.
     */
    final class P9<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final List<App<F, ?>> parts;

        public P9(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9));
        }

        private P9(List<App<F, ?>> parts) {
            this.parts = parts;
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> f) {
            return instance.combine(parts, v -> f.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5), (T7) v.get(6), (T8) v.get(7), (T9) v.get(8)));
        }
    }

}
