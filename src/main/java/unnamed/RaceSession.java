package unnamed;

import java.io.IOException;
import java.util.Random;

/**
 * The match the game creates: a Race with its random numbers.
 */
public final class RaceSession extends Race {
    public Random random;

    public RaceSession(int difficulty, long seed) throws IOException {
        random = new Random(seed);
        start(difficulty);
    }
}
