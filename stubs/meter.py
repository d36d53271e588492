#!/usr/bin/env python3
"""Stand-in for the hand-held field-strength meter: a plain replacement for the device, which these
machines lack. It opens a pseudo-terminal, links it at PATH and serves the meter's serial protocol
as UsbDevice speaks it: 'D' starts 60 data packets, one every 200 ms; 'I' asks for one info packet;
'C' hi lo presses a key. Its readings are computed from the values it is started with.

    python3 stubs/meter.py PATH [--probe 0x8200] [--field 3,4,0] [--temp 23.5] [--fahrenheit]
                                [--no-probe] [--gps LAT,LONG] [--avg 10] [--alarm 10]
"""
import argparse
import calendar
import math
import os
import select
import signal
import struct
import sys
import time
import tty

DATA = struct.Struct("<2B7fHHfHHfBBHHHHIIHHIIHHH11sx12s6s6sIHHH")
INFO = struct.Struct("<2BIHHHHHHHHIH100x")
LIGHT, MODE, UNIT, MEM, START = 0x11, 0x12, 0x13, 0x14, 0x15


def clock(t):
    """The meter's clock: local time counted as UTC, in seconds."""
    return int(t + time.localtime(t).tm_gmtoff)


def nmea(value, width, signs):
    degrees = int(abs(value))
    return ("%0*d%07.4f,%s" % (width, degrees, (abs(value) - degrees) * 60, signs[value < 0])).encode()


class Meter:
    def __init__(self, args):
        self.args = args
        self.probe = 0 if args.no_probe else args.probe
        if self.probe == 0:
            self.units = [0]
        elif self.probe & 0xF000 == 0xA000:
            self.units = [4, 1, 5, 6]            # H-field: A/m, V/m, W/m², mW/cm²
        elif self.probe & 0x8000:
            self.units = [1, 4, 5, 6]            # E-field: V/m, A/m, W/m², mW/cm²
        else:
            self.units = [2, 4]                  # magnetic: µT, A/m
        self.unit = self.units[0]
        self.start = time.time()
        self.history = []
        self.emax, self.max_time = 0.0, self.start
        self.snaps, self.mode, self.light = 12, 0, 0
        self.acq, self.until = 0, 0.0

    def key(self, code):
        if self.acq & 3 == 3:                    # a key during the stop countdown stops
            self.acq = 0
        elif code == LIGHT:
            self.light ^= 1
        elif code == MODE:
            self.mode ^= 1
        elif code == UNIT:
            self.unit = self.units[(self.units.index(self.unit) + 1) % len(self.units)]
        elif code == MEM:
            self.snaps += 1
        elif code == START and self.acq in (0, 1):
            self.acq, self.until = 5 if self.acq == 0 else 3, time.time() + 5

    def info(self):
        a = self.args
        return INFO.pack(ord("I"), 0x80, calendar.timegm((2024, 5, 20, 9, 0, 0)), 1234, 0x0203, self.snaps,
                         1, 1435, 2, a.avg, 0, 0, 0x8000 if a.fahrenheit else 0)

    def data(self):
        a, now = self.args, time.time()
        if self.acq in (3, 5) and now >= self.until:
            self.acq = 1
        acq = self.acq | (max(0, math.ceil(self.until - now)) << 8 if self.acq in (3, 5) else 0)
        k = 1 + 0.0075 * (1 + math.sin((now - self.start) / 3)) if self.probe else 0
        ex, ey, ez = (v * k for v in a.field)
        eiso = math.sqrt(ex * ex + ey * ey + ez * ez)
        self.history = [(t, v) for t, v in self.history if t > now - a.avg] + [(now, eiso)]
        eavg = sum(v for _, v in self.history) / len(self.history)
        if eiso > self.emax:
            self.emax, self.max_time = eiso, now
        gps = a.gps is not None
        lat, lon = (nmea(a.gps[0], 2, "NS"), nmea(a.gps[1], 3, "EW")) if gps else (b"", b"")
        utc = time.gmtime(now)
        filtered = self.probe in (0x4207, 0x4307)
        return DATA.pack(ord("D"), 0x80, ex, ey, ez, eavg, self.emax, a.temp, 3.9, 0, self.mode, 0.0, 0,
                         self.snaps, a.alarm, 1, 0, self.light, int(bool(self.probe) and eiso > a.alarm), a.avg,
                         int(now - self.start >= a.avg), clock(self.max_time), clock(now), self.probe,
                         0x2305 if self.probe else 0, clock(calendar.timegm((2025, 3, 14, 0, 0, 0))),
                         clock(calendar.timegm((2026, 6, 2, 0, 0, 0))), int(filtered), int(gps), int(gps),
                         lat, lon, time.strftime("%d%m%y", utc).encode() if gps else b"",
                         time.strftime("%H%M%S", utc).encode() if gps else b"", clock(now) if gps else 0,
                         self.unit, acq, 4)


def main():
    p = argparse.ArgumentParser(description="Stand-in for the field-strength meter on a pseudo-terminal.")
    p.add_argument("path", help="where to link the pseudo-terminal")
    p.add_argument("--probe", type=lambda s: int(s, 0), default=0x8200, help="probe part number")
    p.add_argument("--field", type=lambda s: [float(v) for v in s.split(",")], default=[3.0, 4.0, 0.0],
                   help="X,Y,Z in the probe's own unit")
    p.add_argument("--temp", type=float, default=23.5, help="temperature in °C")
    p.add_argument("--fahrenheit", action="store_true", help="the meter shows °F")
    p.add_argument("--no-probe", action="store_true", help="no probe plugged in")
    p.add_argument("--gps", type=lambda s: [float(v) for v in s.split(",")], help="LAT,LONG: GPS on and locked")
    p.add_argument("--avg", type=int, default=10, help="average time in seconds")
    p.add_argument("--alarm", type=float, default=10.0, help="alarm level in the probe's own unit")
    args = p.parse_args()

    meter = Meter(args)
    master, slave = os.openpty()
    tty.setraw(slave)
    os.set_blocking(master, False)
    if os.path.lexists(args.path):
        os.remove(args.path)
    os.symlink(os.ttyname(slave), args.path)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("meter ready at", args.path, flush=True)

    received, remaining, next_packet = b"", 0, 0.0
    try:
        while True:
            wait = max(0.0, next_packet - time.time()) if remaining else 0.2
            if select.select([master], [], [], wait)[0]:
                received += os.read(master, 256)
            while received:
                kind = received[:1]
                if kind == b"C" and len(received) < 3:
                    break
                if kind == b"D":
                    if not remaining:
                        next_packet = time.time()
                    remaining = 60
                elif kind == b"I":
                    send(master, meter.info())
                elif kind == b"C":
                    meter.key(received[1] << 4 | received[2])
                    received = received[2:]
                received = received[1:]
            if remaining and time.time() >= next_packet:
                send(master, meter.data())
                remaining -= 1
                next_packet += 0.2
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(args.path)


def send(fd, packet):
    try:
        os.write(fd, packet)
    except BlockingIOError:
        pass                                     # nobody reads: the packet is lost, as on a real line


if __name__ == "__main__":
    main()
