package app.morse;

import java.util.function.ToDoubleFunction;

public final class DoubleUnboxer implements ToDoubleFunction<Double> {
    public DoubleUnboxer() {
    }

    @Override // java.util.function.ToDoubleFunction
    public final double applyAsDouble(Double value) {
        // The element must be non-null, or this line throws.
        return value;
    }
}
