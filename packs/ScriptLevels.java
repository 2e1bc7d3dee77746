class ScriptLevels { static void write() { } }
