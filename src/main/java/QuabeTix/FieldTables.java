/*
 * Builds shared static tables of precomputed curve data, each guarded by its own lock with a check
 * before and after locking. initContext loads basePoint and generator, which buildPoints and
 * buildRings copy from, so it must run before them. buildPoints stores successive doublings of
 * basePoint; buildRings derives a reduction constant into polynomial and a table of ringCount
 * blocks, each holding the 2^(ringSize-1) combinations built from spaced doublings of generator,
 * with coordinates scaled by batch-inverted denominators.
 */
package QuabeTix;

class FieldTables {

	/** Lazily built tables shared by the field arithmetic. */
	public static int ringSize;
	public static int ringCount;
	public static int symbolBits;

	public static TableEntry[] ringTable;
	public static CurvePoint[] pointTable;

	public static int[] polynomial;

	public static ParameterSet paramSet;

	private static WordBuffers context = new WordBuffers();
	private static CurvePoint basePoint = new CurvePoint();
	private static Field448Elem generator = new Field448Elem();

	private static final int[] seedWords = new int[] {
			1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250 };

	private static Boolean initialized = false;
	private static Object initLock = new Object();
	private static Object ringLock = new Object();
	private static Object pointLock = new Object();

	public static void initContext() throws ProtocolException {
		if (!initialized) {
			synchronized ( initLock ) {
				if (!initialized) {
					EdFieldOps.prepare(context);
					EdFieldOps.loadPoint(basePoint, context);
					EdFieldOps.loadElem(generator, basePoint);
					initialized = true;
				}
			}
		}
	}

	public static void initRings() throws ProtocolException {
		if ((ringTable == null) || (ringTable.length == 0)) {
			synchronized ( ringLock ) {
				if ((ringTable == null) ||
						(ringTable.length == 0)) {
					// 8 * 4 * 14 = 448 bits, enough for the 446 buildRings requires; each ring
					// gets 1 << 3 = 8 entries, 64 in all.
					ringCount = 8;
					ringSize = 4;
					symbolBits = 14;
					ringTable = buildRings(ringCount, ringSize, symbolBits);
				}
			}
		}
	}

	public static void initPoints() throws ProtocolException {
		if ((pointTable == null) || (pointTable.length == 0)) {
			synchronized ( pointLock ) {
				if ((pointTable == null) || (pointTable.length == 0)) {
					pointTable = buildPoints();
				}
			}
		}
	}

	public static CurvePoint[] buildPoints() throws ProtocolException {
		if ((pointTable != null) && (pointTable.length != 0)) {
			return pointTable;
		}

		CurvePoint f = new CurvePoint();
		EdFieldOps.copyPoint(f, basePoint);

		CurvePoint[] points = new CurvePoint[448];

		for (int i=0; i<points.length; i++)
			points[i] = new CurvePoint();

		EdFieldOps.copyPoint(points[0], f);
		// Entry i is basePoint doubled i times, giving 448 entries, indices 0 to 447.
		for (int i=1; i<=447; i++) {
			EdFieldOps.doublePoint(f);
			EdFieldOps.copyPoint(points[i], f);
		}

		return points;
	}

	private static TableEntry[] buildRings(final int X, final int R, final int ringB) throws ProtocolException {
		if ((X < 1) || (R < 1) || (ringB < 1)){
			return null;
		}

		// Total bits covered by the rings; below 446 no table is built and null is returned.
		int k = X*R*ringB;
		if (k < 446)
			return null;

		Field448Elem f = new Field448Elem();
		Field448Elem g = new Field448Elem();
		CoordinatePair fp = new CoordinatePair();
		int[] u = new int[16];

		if (paramSet == null)
			initParams();

		EdFieldOps.copyElem(f, generator);

		CoordinatePair[] fp2 = new CoordinatePair[R-1];
		for (int i=0; i<fp2.length; i++)
			fp2[i] = new CoordinatePair();

		int ringSz = 1 << (R-1);
		int[][] ecs = new int[X*ringSz][];
		int[][] ics = new int[X*ringSz][];

		TableEntry[] comps = new TableEntry[X*ringSz];
		for (int i=0; i<comps.length; i++)
			comps[i] = new TableEntry();

		for (int i=0; i<ecs.length; i++) {
			ecs[i] = new int[16];
			ics[i] = new int[16];
		}

		int[] zb = new int[28];

		// With k = 448 this is 448 / 32 + 1 = 15 words, one beyond the 14 that each half of zb
		// holds.
		int wm = (k/32) +1;
		if (wm < 14)
			throw new ProtocolException("Should not happen.");

		// All ones, plus 2^(k % 32) in the top word.

		int[] fmod = new int[wm];
		for (int ix =0; ix<wm; ix++) {
			fmod[ix] = ~0;
		}
		fmod[wm-1] = (int)(((long)fmod[wm-1]) + (long)(1 << (k % 32)));

		EdFieldOps.reduceWords(fmod, wm, 0, paramSet);

		// The low bit of the reduced value picks which 14-word half of zb receives it (sel) and
		// which half combineWords fills (alsoSel); the two always differ.
		int sel = 14 * (fmod[0] & 1);
		int alsoSel = 14 * (~fmod[0] & 1);

		for (int j=0; j<= (14-1); j++) {
			zb[sel+j] = fmod[j];
		}

		EdFieldOps.combineWords(zb, alsoSel, fmod, 14, paramSet.terms,
				paramSet.weights, -1);

		if (paramSet.bitShift > 0) {
			zb[alsoSel+paramSet.wordOffset-1] = (int)((long)zb[alsoSel+paramSet.wordOffset-1] +
					(long)(1 << paramSet.bitShift));
		}

		polynomial = zb;

		for (int R_Index=0; R_Index<=X-1; R_Index++) {
			// Step i adds f into g (step 0 copies it), then doubles f ringB times; the value after
			// the first of those doublings is kept in fp2[i] for the walk below.
			for (int i=0; i<=R-1; i++) {
				if (i>0) {
					EdFieldOps.toPair(fp, f);
					EdFieldOps.addPair(g, fp);
				} else {
					EdFieldOps.copyElem(g, f);
				}
				// The last step of the last ring breaks out without doubling, as f is not read
				// afterwards.
				if (!((i==R-1) && (R_Index ==X-1))) {
					EdFieldOps.doubleElem(f);
					if (i<R-1) {
						EdFieldOps.toPair(fp2[i], f);
					}
					for (int g2=0; g2<=ringB-2; g2++) {
						EdFieldOps.doubleElem(f);
					}
				} else {
					break;
				}
			}

			// Walk the subsets in Gray-code order, adding or removing one pair per step.

			int ivg = 0;
			int ivg2;
			do {
				ivg2 = ivg ^ (ivg >>> 1);
				int j = ringSz * (R_Index+1);
				// j - 1 is the last index of this ring's block and ivg2 is below ringSz, so the
				// XOR stays inside the block; for ring 0, Gray codes 0, 1, 3 fill slots 7, 6, 4.
				int g_selector = (j-1) ^ ivg2;
				EdFieldOps.toPair(fp, g);
				EdFieldOps.copyEntry(comps[g_selector], fp.entry);
				EdFieldOps.copyLimbs(ecs[g_selector], fp.denominator);

				if (ivg >= (1 << (R-1))-1)
					break;
				ivg++;
				j = ivg ^ (ivg >>> 1);
				j = ivg2 ^ j;
				int m = 0;
				// m is the index of the single bit that differs between consecutive Gray codes;
				// for codes 1 and 3 it is 1.
				while (j > 1) {
					j = j >>> 1;
					m++;
				}
				// Whether fp2[m] is added or subtracted follows bit m of the previous code.
				if ((ivg2 & (1 << m)) > 0) {
					EdFieldOps.addPair(g, fp2[m]);
				} else {
					EdFieldOps.subtractPair(g, fp2[m]);
				}
			} while (true);
		}

		// All denominators are inverted in one batch into ics before any entry is scaled.
		EdFieldOps.invertAll(ics, ecs, ecs.length);

		// Scale each entry's coordinates by the inverted denominator.

		for (int j=0; j<=comps.length-1; j++) {
			EdFieldOps.multiply(u, comps[j].x, ics[j]);
			EdFieldOps.normalize(u);
			EdFieldOps.copyLimbs(comps[j].x, u);

			EdFieldOps.multiply(u, comps[j].y, ics[j]);
			EdFieldOps.normalize(u);
			EdFieldOps.copyLimbs(comps[j].y, u);

			EdFieldOps.multiply(u, comps[j].z, ics[j]);
			EdFieldOps.normalize(u);
			EdFieldOps.copyLimbs(comps[j].z, u);
		}

		if (EdFieldOps.isZero(ics[0]) != 0)
			throw new ProtocolException("Should not happen.");

		return comps;
	}

	public static void initParams() {
		if (paramSet == null) {
			int k = 14;
			int m = 30;
			int seeds[] = seedWords;

			paramSet = new ParameterSet(k, m, seedWords.length, seeds);
		}
	}

}
