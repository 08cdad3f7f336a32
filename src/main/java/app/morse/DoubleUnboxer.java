package app.morse;

import java.util.function.ToDoubleFunction;

public final class DoubleUnboxer implements ToDoubleFunction {
    public DoubleUnboxer() {
    }

    @Override // java.util.function.ToDoubleFunction
    public final double applyAsDouble(Object value) {
        // The element must be a non-null Double, or this line throws.
        return ((Double) value).doubleValue();
    }
}
