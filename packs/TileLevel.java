class TileLevel { static void write() { } }
