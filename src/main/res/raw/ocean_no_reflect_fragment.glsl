// Lights the water with ambient, diffuse, specular and emissive terms, shows the refraction
// texture through it by its clarity, and fogs it by distance. No reflection texture.
precision mediump float;

uniform vec3 lightDirectionCameraSpace;
uniform vec3 ambientColour;
uniform vec3 diffuseColour;
uniform vec3 specularColour;
uniform float ambientContrib;
uniform float diffuseContrib;
uniform float specularContrib;
uniform float emissiveContrib;
uniform float fogFactor;
uniform vec3 fogColour;
uniform float waterClarity;
uniform sampler2D refractionTexture;

varying vec3 vNormal;
varying vec3 vToEye;
varying vec2 vTexCoord;
varying float vDistance;

void main() {
    vec3 n = normalize(vNormal);
    vec3 l = normalize(lightDirectionCameraSpace);
    vec3 v = normalize(vToEye);

    float diffuse = max(dot(n, l), 0.0);
    float specular = pow(max(dot(n, normalize(l + v)), 0.0), 64.0);
    // Water glows with its ambient colour where it is seen at a grazing angle.
    float emissive = pow(1.0 - max(dot(n, v), 0.0), 5.0);

    vec3 water = ambientColour * ambientContrib
        + diffuseColour * diffuse * diffuseContrib
        + ambientColour * emissive * emissiveContrib;
    vec3 refracted = texture2D(refractionTexture, vTexCoord + n.xz * 0.02).rgb;
    vec3 colour = mix(water, refracted, waterClarity) + specularColour * specular * specularContrib;

    float fog = 1.0 - exp(-fogFactor * vDistance / 10.0);
    gl_FragColor = vec4(mix(colour, fogColour, clamp(fog, 0.0, 1.0)), 1.0);
}
