package app.free.download.game.balance.ball.zombie.crash.resources;

public final class R {
    private R() {
    }
}
