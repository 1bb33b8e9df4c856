package com.jalnotra.ninja_duty_ep1;

/**
 * Построение очереди отрисовки полигональных мешей.
 * Имеет собственную служебную матрицу трансформации
 * и список отправляемых на отрисовку мешей.
 */
public final class DrawQueue {

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Список скелетонов для отрисовки */
	private SkeletonList skeletonList = null;

	/** Размер сектора построения очередей */
	public float cellSize = 10.0f;

	/** Смещение очереди отрисовки */
	public int offset = 0;

	/** Преобразование меша в мировые координаты */
	private final HierarchyTransform hierarchy = new HierarchyTransform();
	
	/** Ячейки очереди по глубине */
	public final BucketList buckets = new BucketList();

	/** Список мешей, сразу отправляемых на отрисовку */
	public final MeshList drawList = new MeshList(200, 10);

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Служебная матрица для пространственной трансформации */
	private Matrix4 matrix = new Matrix4();

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Режим сборки мешей для отрисовки */
	private int mode;

// #############################################################################################################################################

	DrawQueue(SkeletonList skeletonList) {
		// Buckets are built in the constructor, so the skeleton list must already be filled at
		// this point; skeletons added later go through addGroup.
		this.skeletonList = skeletonList;
		mode = 0x01;
		cellSize = 10;
		rebuildBuckets();
	}

// -----------------------------------------------------------------------------------

	/** Распределение мешей по очередям согласно глубине относительно размера сектора */
	private void rebuildBuckets() {
		// Two passes are needed: the first finds the most negative depth cell and sets offset, the
		// second places meshes into buckets shifted by that offset so that no index is negative.
		offset = 0;
		// пробегаем по скелетонам
		for (int i = 0; i < skeletonList.count; i++) {
			Skeleton skeleton = skeletonList.skeletons[i];
			// перебираем кости скелетона на предмет закидывания их в очереди согласно критериям
			for (int j = 0; j < skeleton.bones.count; j++) {
				Mesh bone = skeleton.bones.items[j];
				if (bone.hasFlag(256)) {
					// такие меши в очереди не попадают
					continue;
				}
				// Meshes sent straight to drawList here are skipped by the second pass using the
				// same tests, so each mesh lands either in drawList or in one bucket.
				if (bone.hasFlag(128) || bone.isVisible()) {
					// сразу на отрисовку
					drawList.add(bone);
				}
				else if (bone.hasFlag(8)) {
					// сразу на отрисовку
					drawList.add(bone);
				}
				else if (bone.hasExtraFlag(4096) && !bone.hasExtraFlag(8192)) {
					// сразу на отрисовку
					drawList.add(bone);
				}
				else {
					// преобразуем в мировые координаты
					hierarchy.applyHierarchy(matrix, bone);
					// глубина объекта относительно камеры
					float depth = matrix.values[14];
					// вычисление очереди, куда должен попасть меш, по указанной глубине
					int z1 = (int)((depth - bone.collisionBox.radius) / cellSize);
					// Span in cells: with cellSize 10, depth 25 and radius 12, z1 = 1 and z2 = 3,
					// a difference of 2, so the mesh still goes into a bucket.
					int z2 = (int)((depth + bone.collisionBox.radius) / cellSize);
					if (z2 - z1 > 2) {
						// объекты с размером, превышающим 2 сектора - сразу на отрисовку
						drawList.add(bone);
					}
					// Only the lower edge z1 affects offset: z1 = -3 gives offset 3, so cell -3
					// maps to bucket 0.
					if (z1 < 0 && offset < (-z1)) {
						// определение смещения начального индекса контейнеров, в случае,
						// если имеется хоть один меш, ушедший на позицию меньше нуля
						offset = -z1;
					}
				}
			}
		}
		// заполнение ячеек очереди
		for (int i = 0; i < skeletonList.count; i++) {
			Skeleton skeleton = skeletonList.skeletons[i];
			// перебираем кости скелетона на предмет закидывания их в очереди согласно критериям
			for (int j = 0; j < skeleton.bones.count; j++) {
				Mesh bone = skeleton.bones.items[j];
				if (bone.hasFlag(256) || bone.hasFlag(128) || bone.hasFlag(8)) {
					// уже отсеяли
					continue;
				}
				if (bone.isVisible()) {
					// уже на отрисовке
					continue;
				}
				if (bone.hasExtraFlag(4096) && !bone.hasExtraFlag(8192)) {
					// уже на отрисовке
					continue;
				}
				// преобразуем в мировые координаты
				hierarchy.applyHierarchy(matrix, bone);
				// глубина объекта относительно камеры
				float depth = matrix.values[14];
				// вычисление очереди, куда должен попасть меш, по указанной глубине
				int z1 = (int)((depth - bone.collisionBox.radius) / cellSize) + offset;
				// Offset is added to both ends, so z2 - z1 matches the first pass and the same
				// large meshes are skipped.
				int z2 = (int)((depth + bone.collisionBox.radius) / cellSize) + offset;
				if (z2-z1 > 2) {
					// ибо уже сунули на отрисовку
					continue;
				}
				// The bucket comes from the centre depth, not from z1; the cast truncates toward
				// zero, so depths from -10 to 10 both fall in cell 0.
				int layer = (int)(depth / cellSize);
				layer += offset;
				if (layer < buckets.count) {
					// ячейка уже существует - закидываем меш в ячейку
					PoolHolder pool = buckets.items[layer];
					pool.pool.add(bone);
				}
				else if (layer >= buckets.count) {
					// генерируем необходимое количество ячеек
					for (int k = buckets.count; k <= layer; k++) {
						PoolHolder pool = new PoolHolder();
						buckets.add(pool);
						if (layer == k) {
							pool.pool.add(bone);
						}
					}
				}
			}
		}
	}

// -----------------------------------------------------------------------------------

	/** Добавление группы мешей скелетона в очереди согласно их глубине */
	public final void addGroup(Skeleton skeleton) {
		for (int i = 0; i < skeleton.bones.count; i++) {
			Mesh bone = skeleton.bones.items[i];
			if (bone.hasFlag(256) || bone.hasFlag(128) || bone.isVisible() || (bone.hasExtraFlag(4096) && !bone.hasExtraFlag(8192))) {
				// такие меши в очереди не попадают
				continue;
			}
			// преобразуем в мировые координаты
			hierarchy.applyHierarchy(matrix, bone);
			// глубина объекта относительно камеры
			float depth = matrix.values[14];
			// вычисление очереди, куда должен попасть меш, по указанной глубине
			int layer = (int)((depth - bone.collisionBox.radius) / cellSize);
			// offset was fixed at construction, so a mesh below the nearest cell goes into bucket 0
			layer = Math.max(layer + offset, 0);
			if (layer < buckets.count) {
				// ячейка уже существует - закидываем меш в ячейку
				PoolHolder pool = buckets.items[layer];
				pool.pool.add(bone);
			}
			else if (layer >= buckets.count) {
				// генерируем необходимое количество ячеек
				for (int j = buckets.count; j <= layer; j++) {
					PoolHolder pool = new PoolHolder();
					buckets.add(pool);
					if (layer == j) {
						pool.pool.add(bone);
					}
				}
			}
		}
	}
}
