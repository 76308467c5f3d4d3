// A stand-in for the gym's check-in HTTP API, for local runs and tests. All state lives in memory,
// seeded from seed.json (or the file in env SEED) at start; nothing is written back.
//   node stubs/server.js   env: PORT (default 8787, 0 = any free port), SEED, TOKEN_TTL_SECONDS (default 86400)
// Prints one line, "listening on http://127.0.0.1:<port>", once it is listening.
'use strict';
const http = require('http');
const fs = require('fs');
const crypto = require('crypto');
const { URL } = require('url');

const seed = JSON.parse(fs.readFileSync(process.env.SEED || `${__dirname}/seed.json`, 'utf8'));
const TOKEN_TTL_MS = Number(process.env.TOKEN_TTL_SECONDS || 86400) * 1000;
const MINUTE = 60000, DAY = 86400000;
const startedAt = Date.now();

// ---- Time in the gym's zone (Intl only) ----
const formatters = new Map();
/** The wall-clock fields of instant `ms` in zone `tz`, as numbers. */
function wallClock(ms, tz) {
  if (!formatters.has(tz)) {
    formatters.set(tz, new Intl.DateTimeFormat('en-US', { timeZone: tz, hourCycle: 'h23', year: 'numeric',
      month: 'numeric', day: 'numeric', hour: 'numeric', minute: 'numeric', second: 'numeric' }));
  }
  const p = {};
  for (const { type, value } of formatters.get(tz).formatToParts(ms)) p[type] = Number(value);
  return p;
}
/** How far `tz` is ahead of UTC at instant `ms`, in ms. */
function offsetAt(ms, tz) {
  const p = wallClock(ms, tz);
  return Date.UTC(p.year, p.month - 1, p.day, p.hour, p.minute, p.second) - Math.floor(ms / 1000) * 1000;
}
/**
 * "yyyy-MM-dd" + "HH:mm" on the wall clock of `tz` -> UTC ms, as java.time resolves it: in a fall-back
 * overlap the earlier instant, in a spring-forward gap the time pushed forward by the gap.
 */
function localToUtc(date, time, tz) {
  const [y, mo, d] = date.split('-').map(Number), [h, mi] = time.split(':').map(Number);
  const wall = Date.UTC(y, mo - 1, d, h, mi);
  const before = wall - offsetAt(wall - 2 * DAY, tz), after = wall - offsetAt(wall + 2 * DAY, tz);
  const fits = ms => wall - ms === offsetAt(ms, tz);
  return fits(before) || !fits(after) ? before : after;
}
const pad = n => String(n).padStart(2, '0');
const localDate = (ms, tz) => { const p = wallClock(ms, tz); return `${p.year}-${pad(p.month)}-${pad(p.day)}`; };
const localTime = (ms, tz) => { const p = wallClock(ms, tz); return `${p.hour % 12 || 12}:${pad(p.minute)} ${p.hour < 12 ? 'AM' : 'PM'}`; };
/** The gym's date `days` days from today, "yyyy-MM-dd". */
function dayFromToday(days, tz) {
  const [y, m, d] = localDate(startedAt, tz).split('-').map(Number);
  return new Date(Date.UTC(y, m - 1, d + days)).toISOString().slice(0, 10);
}
const iso = ms => new Date(ms).toISOString().replace(/\.\d{3}Z$/, 'Z');

// ---- State ----
const gyms = seed.gyms;
const locations = new Map(seed.locations.map(l => [l.id, l]));
const locationRef = id => (locations.has(id) ? { id, name: locations.get(id).name } : null);
const zoneOfLocation = id => gyms[locations.get(id).gym].timezone;

const members = new Map(seed.members.map(m => {
  const tz = gyms[m.gym].timezone;
  const visits = m.visits.map(v => {
    const inAt = v.minutes_ago != null
      ? Math.floor(startedAt / MINUTE - v.minutes_ago) * MINUTE
      : localToUtc(dayFromToday(-v.days_ago, tz), v.at, tz);
    return { id: v.id, inAt, outAt: v.stay != null ? inAt + v.stay * MINUTE : null, locationId: v.location_id, classBookingId: v.class_booking_id ?? null };
  }).sort((a, b) => b.inAt - a.inAt);
  let membership = null;
  if (m.membership) {
    const { ends_in_days: ends, frozen_for_days: frozen, ...rest } = m.membership;
    membership = { ...rest, ends_on: ends != null ? dayFromToday(ends, tz) : null, frozen_until: frozen != null ? dayFromToday(frozen, tz) : null };
  }
  return [m.id, { ...m, membership, visits }];
}));

const classes = new Map(seed.classes.map(c => {
  const tz = zoneOfLocation(c.location_id);
  const start = c.in_minutes != null
    ? Math.ceil((startedAt + c.in_minutes * MINUTE) / (5 * MINUTE)) * 5 * MINUTE
    : localToUtc(dayFromToday(c.day, tz), c.time, tz);
  return [c.id, { ...c, start, tz, cancelWindow: c.cancel_window ?? 120 }];
}));

const bookings = new Map(seed.bookings.map(b => [b.id, { id: b.id, memberId: b.member_id, classId: b.class_id, status: b.status }]));
let nextBookingId = Math.max(0, ...bookings.keys(), ...[...members.values()].flatMap(m => m.visits.map(v => v.classBookingId ?? 0))) + 1;

const tokens = new Map(); // token -> { memberId, expiresAt }

// ---- Rules ----
class HttpError extends Error {
  constructor(status, message, errors) { super(message); this.status = status; this.errors = errors; }
}
const invalid = (field, text) => new HttpError(422, text, { [field]: [text] });

const STATUS_LABELS = { active: 'Active', frozen: 'Frozen', upcoming: 'Upcoming', expired: 'Expired', 'used up': 'Used up', cancelled: 'Cancelled' };
const statusLabel = ms => (ms ? STATUS_LABELS[ms.state] || ms.state : 'No membership');

function bookingRule(member) {
  const ms = member.membership;
  if (ms && ms.state === 'active') return { open_to_you: true, note: null };
  if (!ms) return { open_to_you: false, note: 'Booking opens once you have an active membership. Ask at the front desk.' };
  if (ms.state === 'frozen') return { open_to_you: false, note: 'Your membership is frozen, so booking is paused. Ask at the front desk.' };
  return { open_to_you: false, note: `Your membership is ${statusLabel(ms).toLowerCase()}, so booking is closed. Ask at the front desk.` };
}

const spotsLeft = c => c.capacity - c.taken - [...bookings.values()].filter(b => b.classId === c.id && b.status === 'booked').length;
const myBookingOn = (member, c) => [...bookings.values()].find(b => b.classId === c.id && b.memberId === member.id);
const upcomingClasses = member => [...classes.values()]
  .filter(c => locations.get(c.location_id).gym === member.gym && c.start > Date.now())
  .sort((a, b) => a.start - b.start || a.id - b.id);

function issueToken(member) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, { memberId: member.id, expiresAt: Date.now() + TOKEN_TTL_MS });
  return { token };
}

/** The named string fields of `body`, trimmed; 422 on every one that is missing or blank. */
function required(body, fields) {
  const values = {}, errors = {};
  for (const f of fields) {
    values[f] = typeof body[f] === 'string' ? body[f].trim() : '';
    if (!values[f]) errors[f] = [`The ${f.replace(/_/g, ' ')} field is required.`];
  }
  const first = Object.values(errors)[0];
  if (first) throw new HttpError(422, first[0], errors);
  return values;
}

// ---- Routes ----
const routes = [
  ['POST', /^\/auth\/login$/, { public: true }, ({ body }) => {
    const { email, code } = required(body, ['email', 'code', 'device_name']);
    const member = [...members.values()].find(m => m.email && m.email.toLowerCase() === email.toLowerCase());
    if (!member) throw invalid('email', "We couldn't find a member with that email.");
    if (member.code.replace(/\s/g, '') !== code.replace(/\s/g, '')) throw invalid('code', "That member code isn't right.");
    return issueToken(member);
  }],
  ['POST', /^\/auth\/pass$/, { public: true }, ({ body }) => {
    const { pass_token } = required(body, ['pass_token', 'device_name']);
    const member = [...members.values()].find(m => m.pass_token === pass_token);
    if (!member) throw invalid('pass_token', "That pass link isn't valid any more.");
    return issueToken(member);
  }],
  ['POST', /^\/auth\/demo$/, { public: true }, ({ body }) => {
    required(body, ['device_name']);
    return issueToken([...members.values()].find(m => m.gym === 'demo'));
  }],
  ['POST', /^\/auth\/logout$/, {}, ({ token }) => {
    tokens.delete(token);
    return { message: "You're signed out." };
  }],
  ['GET', /^\/me$/, {}, ({ member }) => ({
    member: {
      id: member.id, name: member.name,
      initials: member.name.split(/\s+/).map(w => w[0]).join('').slice(0, 2).toUpperCase(),
      photo: null, home_location: locationRef(member.home_location_id),
    },
    business: gyms[member.gym],
    demo: member.gym === 'demo',
    waiver_needed: member.waiver_needed,
    membership: member.membership,
    visits_last30_days: member.visits.filter(v => v.inAt >= Date.now() - 30 * DAY).length,
  })],
  ['GET', /^\/pass$/, {}, ({ member }) => ({
    name: member.name, code: member.code,
    qr_payload: `CHECKIN:${member.id}:${member.pass_token}`,
    status_label: statusLabel(member.membership),
  })],
  ['GET', /^\/classes$/, {}, ({ member }) => ({
    data: upcomingClasses(member).map(c => {
      const left = spotsLeft(c), mine = myBookingOn(member, c);
      return {
        id: c.id, name: c.name, local_date: localDate(c.start, c.tz), local_time: localTime(c.start, c.tz),
        duration_minutes: c.duration, color: c.color, instructor: c.instructor, location: locationRef(c.location_id),
        spots_left: Math.max(0, left), full: left <= 0, my_booking: mine ? { id: mine.id, status: mine.status } : null,
      };
    }),
    booking: bookingRule(member),
  })],
  ['GET', /^\/bookings$/, {}, ({ member }) => upcomingClasses(member).flatMap(c => {
    const b = myBookingOn(member, c);
    if (!b) return [];
    return [{
      id: b.id, status: b.status, cancel_by: iso(c.start - c.cancelWindow * MINUTE),
      session: { session_id: c.id, name: c.name, local_date: localDate(c.start, c.tz), local_time: localTime(c.start, c.tz),
        color: c.color, instructor: c.instructor, location: locationRef(c.location_id) },
    }];
  })],
  ['POST', /^\/classes\/(\d+)\/book$/, {}, ({ member, params }) => {
    const c = classes.get(Number(params[0]));
    if (!c || locations.get(c.location_id).gym !== member.gym) throw new HttpError(404, "We couldn't find that class.");
    const rule = bookingRule(member);
    if (!rule.open_to_you) throw new HttpError(403, rule.note);
    if (c.start <= Date.now()) throw new HttpError(409, `${c.name} has already started.`);
    const mine = myBookingOn(member, c);
    if (mine) throw new HttpError(409, mine.status === 'booked' ? `You're already booked into ${c.name}.` : `You're already on the waitlist for ${c.name}.`);
    const status = spotsLeft(c) > 0 ? 'booked' : 'waitlist';
    const id = nextBookingId++;
    bookings.set(id, { id, memberId: member.id, classId: c.id, status });
    return { message: status === 'booked' ? `You're booked into ${c.name}.` : `${c.name} is full. You're on the waitlist.` };
  }],
  ['DELETE', /^\/bookings\/(\d+)$/, {}, ({ member, params }) => {
    const b = bookings.get(Number(params[0]));
    if (!b || b.memberId !== member.id) throw new HttpError(404, "We couldn't find that booking.");
    const c = classes.get(b.classId);
    if (Date.now() > c.start - c.cancelWindow * MINUTE) throw new HttpError(409, `It's too late to cancel ${c.name}.`);
    bookings.delete(b.id);
    return { message: b.status === 'booked' ? `Your booking for ${c.name} is cancelled.` : `You've left the waitlist for ${c.name}.` };
  }],
  ['GET', /^\/visits$/, {}, ({ member, query }) => {
    const positive = (field, fallback) => {
      const raw = query.get(field);
      if (raw === null) return fallback;
      if (!/^\d+$/.test(raw) || Number(raw) < 1) throw invalid(field, `The ${field.replace(/_/g, ' ')} must be a whole number of at least 1.`);
      return Number(raw);
    };
    const page = positive('page', 1), perPage = Math.min(100, positive('per_page', 20));
    const from = (page - 1) * perPage;
    return {
      data: member.visits.slice(from, from + perPage).map(v => ({
        id: v.id, checked_in_at: iso(v.inAt), checked_out_at: v.outAt != null ? iso(v.outAt) : null,
        location: locationRef(v.locationId), class_booking_id: v.classBookingId, plan_name: member.membership?.plan_name ?? null,
      })),
      has_more: from + perPage < member.visits.length,
    };
  }],
  ['GET', /^\/locations$/, {}, ({ member }) => [...locations.values()].filter(l => l.gym === member.gym).map(l => ({
    id: l.id, name: l.name, address: l.address, home: l.id === member.home_location_id,
    occupancy: { now: l.now, capacity: l.capacity, percent: l.capacity ? Math.round(l.now * 100 / l.capacity) : null },
  }))],
];

// ---- HTTP ----
function authenticate(req) {
  const token = (/^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '') || [])[1];
  const session = token && tokens.get(token);
  if (session && session.expiresAt <= Date.now()) tokens.delete(token);
  if (!session || session.expiresAt <= Date.now()) throw new HttpError(401, 'Unauthenticated.');
  return { token, member: members.get(session.memberId) };
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    let text = '';
    req.setEncoding('utf8');
    req.on('data', chunk => { text += chunk; });
    req.on('end', () => {
      if (!text.trim()) return resolve({});
      try {
        const body = JSON.parse(text);
        resolve(body && typeof body === 'object' && !Array.isArray(body) ? body : {});
      } catch {
        reject(new HttpError(400, "The request body isn't valid JSON."));
      }
    });
    req.on('error', reject);
  });
}

async function handle(req) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const matching = routes.map(([method, pattern, opts, fn]) => ({ method, opts, fn, m: pattern.exec(url.pathname) })).filter(r => r.m);
  if (!matching.length) throw new HttpError(404, 'Not found.');
  const route = matching.find(r => r.method === req.method);
  if (!route) throw Object.assign(new HttpError(405, 'Method not allowed.'), { allow: matching.map(r => r.method).join(', ') });
  const ctx = route.opts.public ? {} : authenticate(req);
  return route.fn({ ...ctx, params: route.m.slice(1), query: url.searchParams, body: await readBody(req) });
}

const server = http.createServer(async (req, res) => {
  let status = 200, payload, headers = {};
  try {
    payload = await handle(req);
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    status = e instanceof HttpError ? e.status : 500;
    payload = { message: e instanceof HttpError ? e.message : 'The stub server hit an error.', ...(e.errors && { errors: e.errors }) };
    if (e.allow) headers = { Allow: e.allow };
  }
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
  res.end(JSON.stringify(payload));
});

server.on('error', e => { console.error(e.message); process.exit(1); });
server.listen(Number(process.env.PORT || 8787), '127.0.0.1', () => {
  console.log(`listening on http://127.0.0.1:${server.address().port}`);
});
for (const signal of ['SIGTERM', 'SIGINT']) {
  process.on(signal, () => { server.close(() => process.exit(0)); server.closeAllConnections(); });
}
