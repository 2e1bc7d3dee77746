class LaneLevels { static void write() { } }
