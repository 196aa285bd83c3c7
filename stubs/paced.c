/*
 * Stand-in for the sound card (see asound.conf beside it): an ALSA playback device that
 * discards the sound, as ALSA's null device does, but takes it at the rate a sound card
 * plays it and wakes a waiting player once a period, so that a player that keeps time by
 * its sound plays in real time. When the player leaves it without sound, it waits, and
 * carries on from there when sound comes again.
 */
#include <alsa/asoundlib.h>
#include <alsa/pcm_external.h>
#include <stdlib.h>
#include <sys/timerfd.h>
#include <time.h>
#include <unistd.h>

#define NANOS 1000000000LL

typedef struct {
    snd_pcm_ioplug_t io;
    long long playedUntil;       /* time, in ns, up to which the queued sound is played */
    snd_pcm_uframes_t position;  /* position of the next frame to play, in the buffer */
} paced_t;

static long long now(void) {
    struct timespec time;
    clock_gettime(CLOCK_MONOTONIC, &time);
    return time.tv_sec * NANOS + time.tv_nsec;
}

static int setTimer(snd_pcm_ioplug_t *io, long long interval) {
    struct itimerspec timer = {{interval / NANOS, interval % NANOS}, {interval / NANOS, interval % NANOS}};
    return timerfd_settime(io->poll_fd, 0, &timer, NULL);
}

static int pacedStart(snd_pcm_ioplug_t *io) {
    ((paced_t *) io->private_data)->playedUntil = now();
    return setTimer(io, NANOS * io->period_size / io->rate);
}

static int pacedStop(snd_pcm_ioplug_t *io) {
    return setTimer(io, 0);
}

static int pacedPause(snd_pcm_ioplug_t *io, int enable) {
    return enable ? pacedStop(io) : pacedStart(io);
}

static int pacedPrepare(snd_pcm_ioplug_t *io) {
    ((paced_t *) io->private_data)->position = 0;
    return 0;
}

/* Plays the frames that are due since the last call, and no more than are queued. */
static snd_pcm_sframes_t pacedPointer(snd_pcm_ioplug_t *io) {
    paced_t *paced = io->private_data;
    if (io->state != SND_PCM_STATE_RUNNING && io->state != SND_PCM_STATE_DRAINING) {
        return paced->position;
    }
    long long time = now();
    snd_pcm_uframes_t due = (time - paced->playedUntil) * io->rate / NANOS;
    snd_pcm_uframes_t queued = snd_pcm_ioplug_hw_avail(io, io->hw_ptr, io->appl_ptr);
    if (due > queued) {
        due = queued;
        paced->playedUntil = time;
    } else {
        paced->playedUntil += due * NANOS / io->rate;
    }
    paced->position = (paced->position + due) % io->buffer_size;
    return paced->position;
}

static snd_pcm_sframes_t pacedTransfer(snd_pcm_ioplug_t *io, const snd_pcm_channel_area_t *areas,
                                       snd_pcm_uframes_t offset, snd_pcm_uframes_t size) {
    return size;
}

static int pacedPollRevents(snd_pcm_ioplug_t *io, struct pollfd *pfd, unsigned int nfds, unsigned short *revents) {
    unsigned long long ticks;
    *revents = read(io->poll_fd, &ticks, sizeof(ticks)) > 0 ? POLLOUT : 0;
    return 0;
}

static int pacedClose(snd_pcm_ioplug_t *io) {
    close(io->poll_fd);
    free(io->private_data);
    return 0;
}

static const snd_pcm_ioplug_callback_t pacedCallbacks = {
    .start = pacedStart,
    .stop = pacedStop,
    .pause = pacedPause,
    .prepare = pacedPrepare,
    .pointer = pacedPointer,
    .transfer = pacedTransfer,
    .poll_revents = pacedPollRevents,
    .close = pacedClose,
};

SND_PCM_PLUGIN_DEFINE_FUNC(paced) {
    static const unsigned int accesses[] = {SND_PCM_ACCESS_RW_INTERLEAVED};
    static const unsigned int formats[] = {SND_PCM_FORMAT_S16_LE};
    paced_t *paced = calloc(1, sizeof(paced_t));
    int err;
    if (stream != SND_PCM_STREAM_PLAYBACK || paced == NULL) {
        free(paced);
        return -EINVAL;
    }
    paced->io.version = SND_PCM_IOPLUG_VERSION;
    paced->io.name = "Paced null playback";
    paced->io.callback = &pacedCallbacks;
    paced->io.private_data = paced;
    paced->io.poll_fd = timerfd_create(CLOCK_MONOTONIC, TFD_NONBLOCK | TFD_CLOEXEC);
    paced->io.poll_events = POLLIN;
    err = snd_pcm_ioplug_create(&paced->io, name, stream, mode);
    if (err < 0) {
        close(paced->io.poll_fd);
        free(paced);
        return err;
    }
    snd_pcm_ioplug_set_param_list(&paced->io, SND_PCM_IOPLUG_HW_ACCESS, 1, accesses);
    snd_pcm_ioplug_set_param_list(&paced->io, SND_PCM_IOPLUG_HW_FORMAT, 1, formats);
    snd_pcm_ioplug_set_param_minmax(&paced->io, SND_PCM_IOPLUG_HW_CHANNELS, 1, 8);
    snd_pcm_ioplug_set_param_minmax(&paced->io, SND_PCM_IOPLUG_HW_RATE, 8000, 192000);
    snd_pcm_ioplug_set_param_minmax(&paced->io, SND_PCM_IOPLUG_HW_PERIOD_BYTES, 64, 1 << 20);
    snd_pcm_ioplug_set_param_minmax(&paced->io, SND_PCM_IOPLUG_HW_PERIODS, 2, 1024);
    *pcmp = paced->io.pcm;
    return 0;
}

SND_PCM_PLUGIN_SYMBOL(paced);
