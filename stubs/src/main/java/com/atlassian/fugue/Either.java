// Stand-in for Atlassian's fugue Either: a left (usually an error) or a right (the result) value.
package com.atlassian.fugue;

import java.util.NoSuchElementException;
import java.util.function.Function;

public final class Either<L, R> {

    private final L leftValue;
    private final R rightValue;
    private final boolean isRight;

    private Either(L leftValue, R rightValue, boolean isRight) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    public boolean isRight() {
        return isRight;
    }

    public boolean isLeft() {
        return !isRight;
    }

    /** The right value, or null for a left. */
    public R getOrNull() {
        return isRight ? rightValue : null;
    }

    public LeftProjection left() {
        return new LeftProjection();
    }

    public RightProjection right() {
        return new RightProjection();
    }

    @Override
    public String toString() {
        return isRight ? "Right(" + rightValue + ")" : "Left(" + leftValue + ")";
    }

    public final class LeftProjection {

        public <X> Either<X, R> map(Function<? super L, X> f) {
            return isRight ? Either.right(rightValue) : Either.left(f.apply(leftValue));
        }

        public L get() {
            if (isRight) {
                throw new NoSuchElementException("Either is a right");
            }
            return leftValue;
        }
    }

    public final class RightProjection {

        public <X> Either<L, X> map(Function<? super R, X> f) {
            return isRight ? Either.right(f.apply(rightValue)) : Either.left(leftValue);
        }

        public R get() {
            if (!isRight) {
                throw new NoSuchElementException("Either is a left");
            }
            return rightValue;
        }
    }
}
