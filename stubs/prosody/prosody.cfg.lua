-- Prosody configuration for local runs and tests: the XMPP server "msghub.example" on 127.0.0.1:5222.
-- Written for Debian's prosody 0.12. Started by stubs/servers.sh, which sets PROSODY_STUB_DIR to a
-- scratch folder holding data, pid file and log (defaults to /tmp/peltania-stubs/prosody otherwise).
--
-- Loopback only, plain-text c2s (no TLS), PLAIN SASL allowed, open in-band registration without throttling.
-- Meant for tests only: never expose it.

local stub_dir = os.getenv("PROSODY_STUB_DIR") or "/tmp/peltania-stubs/prosody"

-- The start script runs prosody as whoever calls it (root in containers)
run_as_root = true

-- Files
data_path = stub_dir .. "/data"
pidfile = stub_dir .. "/prosody.pid"
log = {
	info = stub_dir .. "/prosody.log";
	error = stub_dir .. "/prosody.err";
}
-- No TLS here: an empty certificate folder (made by the start script) keeps certmanager quiet
certificates = stub_dir .. "/certs"
-- Only the modules shipped with the package
plugin_paths = { }

-- Network: client connections on loopback port 5222 only
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }

admins = { }

modules_enabled = {
	"roster";     -- rosters (RFC 6121)
	"saslauth";   -- SASL authentication (PLAIN, see below)
	"register";   -- in-band registration (XEP-0077), pulls in register_ibr and register_limits
	"disco";      -- service discovery (XEP-0030)
	"ping";       -- XMPP ping (XEP-0199)
	"private";    -- private XML storage (XEP-0049), asked for by some old clients
	"vcard_legacy"; -- vcard-temp (XEP-0054), asked for by some old clients
	"version";    -- software version (XEP-0092)
	"time";       -- entity time (XEP-0202)
	"uptime";     -- last activity of the server (XEP-0012)
	-- presence, message, iq, offline and c2s are loaded automatically
}

modules_disabled = {
	"s2s";        -- no server-to-server traffic
	"s2s_auth_certs";
	"tls";        -- no STARTTLS offered: no certificates here, clients stay on plain text
}

-- Authentication: plain-text storage, PLAIN SASL without TLS (Smack 3.2.1 uses PLAIN)
authentication = "internal_plain"
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
insecure_sasl_mechanisms = { }

-- Registration: open, and no throttling (tests create many accounts quickly from 127.0.0.1).
-- In prosody 0.12 mod_register_limits only throttles when min_seconds_between_registrations or
-- registration_throttle_max is set, and never throttles allowlisted addresses.
allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }
allowlist_registration_only = false

-- Storage (files under data_path); offline messages are kept by the autoloaded mod_offline
storage = "internal"

VirtualHost "msghub.example"
