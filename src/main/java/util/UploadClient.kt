package util

import java.util.concurrent.ArrayBlockingQueue

/** A bounded first-in first-out queue: [offer] refuses an item when [capacity] are held. */
class UploadClient<T>(capacity: Int) : ArrayBlockingQueue<T>(capacity)
