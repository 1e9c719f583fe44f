-- Stand-in for the app's XMPP service "gmail.com": Prosody 0.12 (Debian 12) config for a
-- loopback-only test server. Virtual host "gmail.com" on 127.0.0.1:5222, no TLS, runs as root
-- in the foreground. Set by the scripts: ENV XMPP_CONF_DIR (this folder), XMPP_DATA (the
-- caller's data folder; it also holds groups.txt, the shared roster); optional XMPP_LOGLEVEL.

local conf_dir = ENV_XMPP_CONF_DIR or "."
local data_dir = ENV_XMPP_DATA or "./data"

run_as_root = true            -- otherwise prosody setuid()s to user "prosody"
data_path = data_dir
certificates = data_dir       -- no certificates; an existing folder keeps certmanager quiet
plugin_paths = { conf_dir .. "/plugins" }
log = { { levels = { min = ENV_XMPP_LOGLEVEL or "info" }, to = "console" } }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = false   -- so only SCRAM-SHA-1 is offered (Smack picks it)
authentication = "internal_hashed"     -- no password_hash = "SHA-256": Smack 4.1.9 lacks SCRAM-SHA-256
storage = "internal"

-- default is 256 KiB, too small for the app's image messages
c2s_stanza_size_limit = 16 * 1024 * 1024

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "groups";
	"strip_authdomain";  -- plugins/mod_strip_authdomain.lua: accept "<id>@gmail.com" as SASL authcid
}
-- no "tls" module, so no STARTTLS is offered; no s2s
modules_disabled = { "s2s" }

groups_file = data_dir .. "/groups.txt"   -- written by create-accounts.sh

VirtualHost "gmail.com"
