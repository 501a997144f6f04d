-- Stand-in for the app's servers: the XMPP (push) server is Debian's prosody with this config.
-- stubs/start.sh copies it to the run directory, replacing @RUN_DIR@, @SECRET@ (a fresh
-- component secret each start, also handed to the server stand-in) and @PLUGIN_DIR@ (stubs/prosody,
-- where mod_conflict_plain.lua is), then runs
--   prosody -F --config @RUN_DIR@/prosody.cfg.lua   (as root, in the background)
-- No TLS, legacy jabber:iq:auth (what Smack 3.2.1 uses with SASL off), offline storage.
run_as_root = true                      -- we run as root; otherwise mod_posix refuses to start
data_path = "@RUN_DIR@/data"            -- accounts, offline messages (plain files)
pidfile = "@RUN_DIR@/run/prosody.pid"   -- written by mod_posix
log = { { levels = { min = "info" }, to = "file", filename = "@RUN_DIR@/run/prosody.log" } }

interfaces = { "127.0.0.1" }            -- loopback only
c2s_ports = { 5222 }
component_interfaces = { "127.0.0.1" }
component_ports = { 5347 }

-- No TLS anywhere; allow plaintext passwords (needed by mod_legacyauth AND plain SASL)
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
plugin_paths = { "@PLUGIN_DIR@" }       -- mod_conflict_plain

allow_registration = true               -- XEP-0077 in-band registration
-- registration from 127.0.0.1/::1 is allowlisted by default (no throttle)

modules_enabled = {
  "posix";       -- pidfile + SIGTERM/SIGHUP handling (needs run_as_root as root)
  "legacyauth";  -- XEP-0078 jabber:iq:auth, what Smack 3.2.1 uses with SASL disabled
  "saslauth";    -- (harmless; lets SASL PLAIN clients in too)
  "register";    -- in-band registration
  "roster";      -- Smack requests the roster after login
  "disco";
  "ping";        -- XEP-0199 urn:xmpp:ping replies
  "offline";     -- store messages for offline users, deliver on initial presence
  "conflict_plain"; -- a login elsewhere ends the old session with a bare <conflict/> stream error
}
modules_disabled = { "s2s" }           -- no federation listener on 5269

VirtualHost "127.0.0.1"                 -- passengers: passenger_<id>@127.0.0.1, password "<id>"
VirtualHost "localhost"                 -- Smack with host "localhost"

-- XEP-0114 external component: the server stand-in (stubs/server) connects here as "jiezu",
-- sends the pushes from vehicle_<id>@jiezu and receives the app's chats to vehicle_<id>@jiezu.
Component "jiezu"
  component_secret = "@SECRET@"
