class TargetLevel { static void write() { } }
