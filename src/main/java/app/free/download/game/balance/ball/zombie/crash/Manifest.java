package app.free.download.game.balance.ball.zombie.crash;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is prefixed with this app's package name, which keeps it distinct
         * from the same permission in other apps.
         */
        public static final String C2D_MESSAGE="app.free.download.game.balance.ball.zombie.crash.permission.C2D_MESSAGE";
    }
}
