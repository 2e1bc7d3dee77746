class NoteLevels { static void write() { } }
