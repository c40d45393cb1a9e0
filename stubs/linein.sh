#!/usr/bin/env bash
# Stands in for the sound card's line-in, which these machines lack: a PulseAudio server with one
# null sink, "linein", whose monitor is the default capture source that Java Sound reaches through
# ALSA's default device. Whatever is played into the sink is heard by the sketch as line-in.
# With a sound file as argument, it also plays that file into the sink.
pulseaudio --check 2>/dev/null || pulseaudio -D --exit-idle-time=-1 -n --load=module-native-protocol-unix \
  --load="module-null-sink sink_name=linein" || exit 1
[ -z "$1" ] || paplay -d linein "$1" &
