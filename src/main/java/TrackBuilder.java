// Track loops from TRACKS.bin: readCount trackCount, then per track readCount pointCount and
// pointCount x (readValue x, readValue y, readValue z). A track's points form a closed loop in
// driving order; point 0 lies on the start line. x and y are the ground plane (y down on the
// minimap), z the height.
public class TrackBuilder {

    private Game game;
    private int[][] loop;
    private int[][] points;
    private int perimeter;

    public TrackBuilder(Game game) {
        this.game = game;
    }

    // Reads loop id; flipped mirrors it (x negated).
    public void load(String name, int id, boolean flipped) {
        DataReader in = game.openData(name);
        // The track count is skipped.
        in.readCount();
        for (int t = 0; t < id; t++) {
            // Earlier tracks are skipped at three values per point.
            for (int i = in.readCount() * 3; i > 0; i--) {
                in.readValue();
            }
        }
        loop = new int[in.readCount()][3];
        for (int i = 0; i < loop.length; i++) {
            // Only x is negated and the point order is kept, so the mirrored loop turns the other
            // way.
            loop[i][0] = flipped ? -in.readValue() : in.readValue();
            loop[i][1] = in.readValue();
            loop[i][2] = in.readValue();
        }
    }

    public void setSegmentCount(int n) {
        points = resample(n);
    }

    public int[] getPoint(int i) {
        int[] p = points[i];
        // A copy, so callers cannot change the stored points.
        return new int[] {p[0], p[1], p[2]};
    }

    // n is the number of outline points. Returns {x, y, length} per point, x and y fitted into
    // size x size; length is the loop's length (in TRACKS units) from that point to the next.
    public int[] buildMinimap(int size, int n) {
        int[][] p = resample(n);
        int minX = p[0][0], maxX = minX, minY = p[0][1], maxY = minY;
        for (int i = 1; i < n; i++) {
            minX = Math.min(minX, p[i][0]);
            maxX = Math.max(maxX, p[i][0]);
            minY = Math.min(minY, p[i][1]);
            maxY = Math.max(maxY, p[i][1]);
        }
        // Both axes are scaled by the larger extent, which keeps the loop's shape. The shorter
        // axis is centred. For example, 100 by 50 at size 65 gives left 0 and top 16.
        int span = Math.max(maxX - minX, maxY - minY);
        int left = (span - (maxX - minX)) * (size - 1) / span >> 1;
        int top = (span - (maxY - minY)) * (size - 1) / span >> 1;
        int[] map = new int[n * 3];
        for (int i = 0; i < n; i++) {
            map[i * 3] = left + (p[i][0] - minX) * (size - 1) / span;
            map[i * 3 + 1] = top + (p[i][1] - minY) * (size - 1) / span;
            // Differences of rounded running totals, so the n lengths add up to exactly perimeter.
            // For example, perimeter 10 and n 3 give 3, 3, 4. perimeter comes from resample above.
            map[i * 3 + 2] = perimeter * (i + 1) / n - perimeter * i / n;
        }
        return map;
    }

    public void release() {
        loop = null;
        points = null;
    }

    // n points evenly spaced along the loop, starting at point 0.
    private int[][] resample(int n) {
        int m = loop.length;
        // dist[i] is the length from point 0 to point i. dist[m] includes the closing segment back
        // to point 0.
        double[] dist = new double[m + 1];
        for (int i = 0; i < m; i++) {
            double dx = loop[(i + 1) % m][0] - loop[i][0];
            double dy = loop[(i + 1) % m][1] - loop[i][1];
            // Distance is measured on the ground only; height does not count.
            dist[i + 1] = dist[i] + Math.sqrt(dx * dx + dy * dy);
        }
        // The length is truncated to an int.
        perimeter = (int) dist[m];
        int[][] out = new int[n][3];
        int seg = 0;
        for (int k = 0; k < n; k++) {
            double d = dist[m] * k / n;
            // d only grows and stays below dist[m], so seg only moves forward and stays below m.
            while (dist[seg + 1] < d) {
                seg++;
            }
            // t runs from 0 to 1 along the segment; all three coordinates, height included, are
            // interpolated with it.
            double t = (d - dist[seg]) / (dist[seg + 1] - dist[seg]);
            for (int c = 0; c < 3; c++) {
                out[k][c] = loop[seg][c] + (int) ((loop[(seg + 1) % m][c] - loop[seg][c]) * t);
            }
        }
        return out;
    }
}
