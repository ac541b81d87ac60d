/*
 * Stand-in for the game's move scorer (native library "jdScoring", behind scoring/MSVScoring).
 * The move classifier format is not in the project, so classifiers are only recorded by id and
 * every move, with or without one, is rated from the motion in its window: the samples from
 * start - window to end + window (seconds). Once a sample passes end + window, the move's energy
 * (standard deviation of the acceleration magnitude, in g) gives its rating; a gold move rated
 * PERFECT becomes YEAH. Ratings earn units; the total score is
 * startScore + 13333 * units / (the units of a fully perfect dance), so a perfect dance reaches
 * the app's top score (13333, stars at 2000 points each). Moves whose window closed before the
 * first sample were scored in an earlier session (their points are in startScore) and are skipped.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SCORE 13333.0
/* consecutive GOOD-or-better moves that put the player on fire */
#define ON_FIRE_STREAK 5
/* calories burned per minute of move at 1 g of energy */
#define KCAL_PER_G_MINUTE 25.0

enum { BAD, OK, GOOD, PERFECT, YEAH };
/* energy (g) a move needs for OK, GOOD, PERFECT */
static const double THRESHOLDS[] = { 0.05, 0.12, 0.25 };
static const int UNITS[] = { 0, 1, 2, 4, 8 };

typedef struct {
	int num; /* order of AddMove, the move number reported */
	float start, end;
	int gold;
	long n;
	double sum, sumsq;
} move_t;

typedef struct {
	int num, rating, on_fire, gold;
	float calories, score;
} result_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static float start_score, start_calories, given_peak, window;
static char **classifiers;
static int n_classifiers;
static move_t *moves;
static int n_moves, next_move;
static result_t *results;
static int n_results, next_result;
static int scoring, units, max_units, streak, have_sample;
static double calories;
static float peak, first_t;

static void reset_session(void)
{
	int i;
	for (i = 0; i < n_classifiers; i++)
		free(classifiers[i]);
	free(classifiers);
	free(moves);
	free(results);
	classifiers = NULL;
	moves = NULL;
	results = NULL;
	n_classifiers = n_moves = next_move = n_results = next_result = 0;
	scoring = units = max_units = streak = have_sample = 0;
	calories = 0;
	peak = 0;
}

static int find_classifier(const char *id)
{
	int i;
	for (i = 0; i < n_classifiers; i++)
		if (strcmp(classifiers[i], id) == 0)
			return i;
	return -1;
}

static void rate(move_t *m)
{
	double mean, energy = 0;
	int rating = BAD;
	result_t *r;

	if (m->end + window < first_t)
		return;
	if (m->n > 1) {
		mean = m->sum / m->n;
		energy = m->sumsq / m->n - mean * mean;
		energy = energy > 0 ? sqrt(energy) : 0;
	}
	while (rating < PERFECT && energy >= THRESHOLDS[rating])
		rating++;
	if (m->gold && rating == PERFECT)
		rating = YEAH;
	units += UNITS[rating];
	streak = rating >= GOOD ? streak + 1 : 0;
	calories += KCAL_PER_G_MINUTE * energy * (m->end - m->start) / 60.0;

	r = &results[n_results++];
	r->num = m->num;
	r->rating = rating;
	r->on_fire = streak >= ON_FIRE_STREAK;
	r->gold = m->gold;
	r->calories = (float)(start_calories + calories);
	r->score = (float)(start_score + MAX_SCORE * units / max_units);
}

/* A new session: forgets the previous one's classifiers, moves and totals. */
JNIEXPORT void JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_SetParameters(JNIEnv *env, jobject self, jfloat theStartingScore, jfloat theStartingCalories, jfloat thePeakAccelerometer, jfloat theScoringWindowsLength)
{
	pthread_mutex_lock(&lock);
	reset_session();
	start_score = theStartingScore;
	start_calories = theStartingCalories;
	given_peak = thePeakAccelerometer;
	window = theScoringWindowsLength;
	pthread_mutex_unlock(&lock);
}

/* Only the id is kept: the classifier format is not known here. */
JNIEXPORT void JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_LoadClassifiers(JNIEnv *env, jobject self, jstring theMoveClassifierID, jbyteArray theClassifierData)
{
	const char *id;
	char **grown;

	if (theMoveClassifierID == NULL || (id = (*env)->GetStringUTFChars(env, theMoveClassifierID, NULL)) == NULL)
		return;
	pthread_mutex_lock(&lock);
	if (find_classifier(id) < 0 && (grown = realloc(classifiers, (n_classifiers + 1) * sizeof(char *))) != NULL) {
		classifiers = grown;
		if ((classifiers[n_classifiers] = strdup(id)) != NULL)
			n_classifiers++;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, theMoveClassifierID, id);
}

JNIEXPORT jboolean JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_HasClassifier(JNIEnv *env, jobject self, jstring theMoveClassifierID)
{
	const char *id;
	int found;

	if (theMoveClassifierID == NULL || (id = (*env)->GetStringUTFChars(env, theMoveClassifierID, NULL)) == NULL)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	found = find_classifier(id) >= 0;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, theMoveClassifierID, id);
	return found ? JNI_TRUE : JNI_FALSE;
}

/* A move without a classifier is scored from its motion all the same. */
JNIEXPORT void JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_AddMove(JNIEnv *env, jobject self, jstring theMoveClassifierID, jfloat theStartTimeInSeconds, jfloat theDurationInSeconds, jboolean theIsGold)
{
	move_t *grown;

	pthread_mutex_lock(&lock);
	if ((grown = realloc(moves, (n_moves + 1) * sizeof(move_t))) != NULL) {
		moves = grown;
		memset(&moves[n_moves], 0, sizeof(move_t));
		moves[n_moves].num = n_moves;
		moves[n_moves].start = theStartTimeInSeconds;
		moves[n_moves].end = theStartTimeInSeconds + theDurationInSeconds;
		moves[n_moves].gold = theIsGold ? 1 : 0;
		n_moves++;
	}
	pthread_mutex_unlock(&lock);
}

/* The watch's samples come in g like the phone's, so both are scored alike. */
JNIEXPORT void JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_BeginScoring(JNIEnv *env, jobject self, jboolean theIsUsingGearSensor)
{
	int i, j;
	move_t m;

	pthread_mutex_lock(&lock);
	/* by start time, keeping the order of equal starts */
	for (i = 1; i < n_moves; i++) {
		m = moves[i];
		for (j = i; j > 0 && moves[j - 1].start > m.start; j--)
			moves[j] = moves[j - 1];
		moves[j] = m;
	}
	free(results);
	results = malloc((n_moves > 0 ? n_moves : 1) * sizeof(result_t));
	n_results = next_result = next_move = 0;
	units = max_units = streak = have_sample = 0;
	calories = 0;
	peak = 0;
	for (i = 0; i < n_moves; i++) {
		moves[i].n = 0;
		moves[i].sum = moves[i].sumsq = 0;
		max_units += UNITS[moves[i].gold ? YEAH : PERFECT];
	}
	scoring = results != NULL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_AddSample(JNIEnv *env, jobject self, jfloat theEvalTimeInSeconds, jfloat theX, jfloat theY, jfloat theZ)
{
	float t = theEvalTimeInSeconds;
	double mag = sqrt((double)theX * theX + (double)theY * theY + (double)theZ * theZ);
	int i, ready;

	pthread_mutex_lock(&lock);
	if (!scoring) {
		pthread_mutex_unlock(&lock);
		return JNI_FALSE;
	}
	if (mag > peak)
		peak = (float)mag;
	if (!have_sample) {
		first_t = t;
		have_sample = 1;
	}
	for (i = next_move; i < n_moves && moves[i].start - window <= t; i++) {
		if (t <= moves[i].end + window) {
			moves[i].n++;
			moves[i].sum += mag;
			moves[i].sumsq += mag * mag;
		}
	}
	while (next_move < n_moves && t > moves[next_move].end + window)
		rate(&moves[next_move++]);
	ready = next_result < n_results;
	pthread_mutex_unlock(&lock);
	return ready ? JNI_TRUE : JNI_FALSE;
}

/* One result per call, oldest first; null when none is waiting. */
JNIEXPORT jobject JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_GetScore(JNIEnv *env, jobject self)
{
	result_t r;
	jclass cls;
	jmethodID init;

	pthread_mutex_lock(&lock);
	if (next_result >= n_results) {
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	r = results[next_result++];
	pthread_mutex_unlock(&lock);

	cls = (*env)->FindClass(env, "com/calranor/dance/JustDance/scoring/MSVMoveResult");
	if (cls == NULL)
		return NULL;
	init = (*env)->GetMethodID(env, cls, "<init>", "(IFFIZZ)V");
	if (init == NULL)
		return NULL;
	return (*env)->NewObject(env, cls, init, (jint)r.num, (jfloat)r.calories, (jfloat)r.score,
			(jint)r.rating, r.on_fire ? JNI_TRUE : JNI_FALSE, r.gold ? JNI_TRUE : JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_ResetScoring(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	reset_session();
	pthread_mutex_unlock(&lock);
}

/* The largest magnitude (g) of this run; the value given to SetParameters if no sample came. */
JNIEXPORT jfloat JNICALL Java_com_calranor_dance_JustDance_scoring_MSVScoring_GetPeakAccelerometerFromLastRun(JNIEnv *env, jobject self)
{
	float value;

	pthread_mutex_lock(&lock);
	value = have_sample ? peak : given_peak;
	pthread_mutex_unlock(&lock);
	return value;
}
