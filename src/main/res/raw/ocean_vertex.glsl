// Places one grid vertex of a water cell in the world and passes on what the fragment shader
// lights it with.
uniform mat4 model;
uniform mat4 view;
uniform mat4 projection;
uniform mat3 normalMatrix;
uniform vec3 eyePosition;
uniform float refractionTextureScale;

attribute vec3 position;
attribute vec3 normal;

varying vec3 vNormal;
varying vec3 vToEye;
varying vec2 vTexCoord;
varying float vDistance;

void main() {
    vec4 world = model * vec4(position, 1.0);
    vec4 eye = view * world;
    vNormal = normalMatrix * normal;
    vToEye = -eye.xyz;
    vTexCoord = world.xz * refractionTextureScale;
    vDistance = distance(eyePosition, world.xyz);
    gl_Position = projection * eye;
}
