package de.lanteno.ffmpeg.pipeline;
